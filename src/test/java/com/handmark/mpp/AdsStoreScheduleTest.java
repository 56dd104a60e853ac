/*
 * Robolectric tests, built on the HeadlinesScreen fixture, of ad rows, the app store and event
 * schedules. checkAdRow follows a page's ad from its loaded picture, through the stub server's
 * view and audit reports, to the click, its landing page and the click report. The store tests
 * open items and press buy, checking either a web URL or a market intent. The schedule test checks
 * the order of the separators and the call intent.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.widget.ContentListLayout;
import com.handmark.mpp.widget.GroupSeparator;
import com.handmark.mpp.widget.StoreView;

import org.junit.Test;

public class AdsStoreScheduleTest extends HeadlinesScreen {

	/**
	 * A picture counts as shown only once the ImageView holds a BitmapDrawable. A null view gives
	 * false.
	 */
	private static boolean showsPicture(View v) {
		return v != null && ((ImageView) v).getDrawable() instanceof BitmapDrawable;
	}

	/** The page's ad row, after the date row and the first story: its own text, page and report token. */
	private String checkAdRow(ContentListLayout page, String tab) throws Exception {
		// Row 0 is the date separator and row 1 the first story, so the ad must be at position 2.
		assertTrue(page.getAdapter().getItem(2) instanceof AdvertisingCache.AdvertisingItem);
		AppHost.waitFor(() -> showsPicture(AppHost.rowView(page, 2).findViewById(R.id.adview)));
		String text = ((TextView) AppHost.rowView(page, 2).findViewById(R.id.adtext)).getText().toString();
		// Maps the ad's text to the stub's ad id, keeping the text itself for anything else. For
		// example, "Harbour cafe opens" gives id "2", and below that gives token "ad2-r9".
		String id = text.equals("Visit the demo store") ? "1" : text.equals("Harbour cafe opens") ? "2" : text;
		String token = id.equals("1") ? "ad1-r7" : "ad2-r9";
		// View reports carry the token and the tab name; audit reports carry only the id.
		AppHost.waitFor(() -> server.adReports().contains("view " + token + " " + tab) && server.adReports().contains("audit " + id));
		// The row view, position 2 and id 2 are passed as the list itself would pass them for a
		// tap.
		page.performItemClick(AppHost.rowView(page, 2), 2, 2);
		Intent landing = AppHost.nextStarted(list);
		assertEquals(SimpleWebActivity.class.getName(), landing.getComponent().getClassName());
		// The landing page is the server base followed by /adclick/ and the ad id.
		assertEquals(server.base() + "/adclick/" + id, landing.getStringExtra("WebViewUrl"));
		AppHost.waitFor(() -> server.adReports().contains("click " + token + " " + tab));
		return id;
	}

	@Test
	public void adsSitInTheListAndOnStoryPagesAndReportViewsAndClicks() throws Exception {
		String first = checkAdRow(list.getContentView(), "News");
		// Each page checks its own ad row, and the two pages must show different ads.
		assertNotEquals(first, checkAdRow(markets(), "Markets"));

		chooseCategory("News");
		ItemViewerActivity viewer = openStory("Council approves riverside park");
		// A story page shows its own ad image, separate from the list's ad row.
		AppHost.waitFor(() -> showsPicture(viewer.getCurrentView().findViewById(R.id.ad_imageview)));
	}

	@Test
	public void storeListsItemsThatOpenAndBuy() throws Exception {
		chooseCategory("App Store");
		// The price is a separate text with a leading space, so the title and " $2.99" are looked
		// up apart.
		AppHost.waitFor(() -> AppHost.shows(list, "Chess Pro") && AppHost.shows(list, " $2.99"));
		ItemViewerActivity viewer = openItem("Chess Pro $2.99");
		AppHost.waitFor(() -> viewer.getCurrentView() instanceof StoreView);
		View item = viewer.getCurrentView();
		assertEquals("Chess for two players or against the phone.", ((TextView) item.findViewById(R.id.text)).getText().toString());
		AppHost.waitFor(() -> showsPicture(item.findViewById(R.id.full1)) && showsPicture(item.findViewById(R.id.full2)));
		item.findViewById(R.id.store_buy).performClick();
		Intent buy = AppHost.nextStarted(viewer);
		String user = android.preference.PreferenceManager.getDefaultSharedPreferences(list).getString("user", "");
		// The buy URL carries item id 7 and the stored "user" preference as mpp_id.
		assertEquals(server.base() + "/store/buy?id=7&mpp_id=" + user, buy.getStringExtra("WebViewUrl"));

		// The second item's buy button opens a market intent instead of a web page.
		backToHeadlines();
		ItemViewerActivity notes = openItem("Quick Notes $0.99");
		AppHost.waitFor(() -> notes.getCurrentView() instanceof StoreView);
		notes.getCurrentView().findViewById(R.id.store_buy).performClick();
		Intent market = AppHost.nextStarted(notes);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.notes", market.getDataString());
	}

	@Test
	public void storeItemWithoutPriceOpens() throws Exception {
		chooseCategory("App Store");
		server.publish("store", "Crosswords", "Daily puzzles.", "");
		// The refresh menu item makes the list fetch the item just published to the store
		// category.
		shadowOf(list).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> AppHost.shows(list, "Crosswords"));
		ItemViewerActivity viewer = openItem("Crosswords");
		AppHost.waitFor(() -> viewer.getCurrentView() instanceof StoreView);
		// The store page's title shows the bare name.
		assertEquals("Crosswords", ((TextView) viewer.getCurrentView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void schedulesListUpcomingBeforeRecentAndCallTheEvent() throws Exception {
		chooseCategory("Events");
		ContentListLayout page = list.getContentView();
		AppHost.waitFor(() -> AppHost.shows(list, "Spring fair"));
		// The first row of the events page is the upcoming-events separator.
		assertEquals(list.getString(R.string.upcoming_events), ((GroupSeparator) page.getAdapter().getItem(0)).Label);
		assertTrue(AppHost.row(page, "Open-air concert in the park") < AppHost.row(page, "Spring fair"));
		int recent = -1;
		// Keeps the index of the last recent-events separator. It stays -1 if there is none, and
		// then the assertion below fails.
		for (int i = 0; i < page.getAdapter().getCount(); i++)
			if (page.getAdapter().getItem(i) instanceof GroupSeparator
					&& ((GroupSeparator) page.getAdapter().getItem(i)).Label.equals(list.getString(R.string.recent_events)))
				recent = i;
		// The concert sits in the upcoming group, above the recent separator; the fair sits below
		// it.
		assertTrue(AppHost.row(page, "Open-air concert in the park") < recent && recent < AppHost.row(page, "Spring fair"));

		ItemViewerActivity viewer = openItem("Open-air concert in the park");
		AppHost.waitFor(() -> AppHost.shows(viewer, "Open-air concert in the park"));
		// The schedule button on the event's page should start a tel: view intent with the event's
		// number.
		viewer.getCurrentView().findViewById(R.id.story_schedule).performClick();
		Intent call = AppHost.nextStarted(viewer);
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
	}
}
