/*
 * Robolectric tests of the catalog browse screen and the add-feed screen, each run from the
 * headlines screen that HeadlinesScreen prepares against the stub server. The helpers chain as a
 * user would: browse() opens the catalog from the drawer, openFolders expands folders in order,
 * tapStar toggles a feed's star, and addFeed submits an address. The tests check three things: the
 * rows on screen, the GroupDataCache singleton, and the stub server's request log, searched for
 * query keys such as catadd=, feedadd=, feeddelete= and catdelete=.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.GroupDataCache;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CatalogTest extends HeadlinesScreen {

	/**
	 * Opens the drawer handle and then the more-categories entry, and builds BrowseActivity from
	 * the intent the headlines activity started, because Robolectric only records started intents.
	 * It returns once "Technology" shows, so callers begin with a loaded catalog.
	 */
	private BrowseActivity browse() throws Exception {
		list.findViewById(R.id.topPanelHandle).performClick();
		list.findViewById(R.id.more_categories).performClick();
		Intent intent = AppHost.nextStarted(list);
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
		AppHost.waitFor(() -> AppHost.shows(browse, "Technology"));
		return browse;
	}

	private void openFolders(BrowseActivity browse, String... labels) throws Exception {
		ListView rows = (ListView) browse.findViewById(R.id.content);
		for (String label : labels) {
			AppHost.click(rows, label);
			// The wait needs rows below the clicked label, with the label still listed, so the
			// folder has expanded in place. For example, if "Technology" is row 2, it waits for
			// more than 3 rows before the next label is clicked.
			AppHost.waitFor(() -> rows.getAdapter().getCount() > AppHost.row(rows, label) + 1
					&& AppHost.texts(rows).indexOf(label) >= 0);
		}
	}

	private void tapStar(BrowseActivity browse, String feed) throws Exception {
		ListView rows = (ListView) browse.findViewById(R.id.content);
		// The feed argument is whatever text its row shows: a title in one test and a feed address
		// in another. The wait covers rows that arrive after the folder opens.
		AppHost.waitFor(() -> AppHost.row(rows, feed) >= 0);
		AppHost.rowView(rows, AppHost.row(rows, feed)).findViewById(R.id.favorites_image).performClick();
	}

	@Test
	public void catalogShowsFoldersAndOpensOne() throws Exception {
		BrowseActivity browse = browse();
		assertTrue(AppHost.shows(browse, "News"));
		openFolders(browse, "Technology");
		AppHost.waitFor(() -> AppHost.shows(browse, "Mobile"));
		assertTrue(AppHost.shows(browse, "Gadgets"));
		// The request log proves the catalog folders were fetched from the stub server and not
		// from local data.
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("cat=[mppdemo]")));
	}

	@Test
	public void addingAndRemovingACatalogFeedChangesTheCategories() throws Exception {
		BrowseActivity browse = browse();
		openFolders(browse, "Technology", "Mobile");
		tapStar(browse, "Android Weekly");
		// Both the cache entry and a later remain= request must appear before checking catadd= and
		// feedadd=, so the whole add round trip is finished.
		AppHost.waitFor(() -> GroupDataCache.getInstance().getFeedByLink(server.base() + "/src/android") != null
				&& server.requests().stream().anyMatch(r -> r.contains("remain=")));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("catadd=")));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("feedadd=")));
		// The catalog is finished and the headlines screen is stopped and restarted, as when a
		// user returns to it. The new Mobile subgroup must then appear under Technology.
		browse.finish();
		backToHeadlines();
		chooseCategory("Technology");
		AppHost.waitFor(() -> AppHost.shows(list, "Mobile"));

		// Starring the same feed a second time removes it, so its link leaves the cache and a
		// feeddelete= request is made.
		BrowseActivity again = browse();
		openFolders(again, "Technology", "Mobile");
		tapStar(again, "Android Weekly");
		AppHost.waitFor(() -> GroupDataCache.getInstance().getFeedByLink(server.base() + "/src/android") == null);
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("feeddelete=")));
	}

	private AddFeedActivity addFeed(String address) {
		// Goes through the options-menu handler with a RoboMenuItem for add_feed, then builds
		// AddFeedActivity from the intent it started. It returns right after the add button is
		// tapped, so each caller waits for its own outcome.
		list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add_feed));
		AddFeedActivity add = Robolectric.buildActivity(AddFeedActivity.class, AppHost.nextStarted(list)).setup().get();
		EditText url = (EditText) add.findViewById(R.id.feed_url);
		url.setText(address);
		add.findViewById(R.id.add_btn).performClick();
		return add;
	}

	@Test
	public void rssFeedAddedByAddressAppearsInMyFeedsWithItsStories() throws Exception {
		String address = server.base() + "/feeds/harbour.xml";
		AddFeedActivity add = addFeed(address);
		// The add screen finishing is the sign that the address was accepted.
		AppHost.waitFor(() -> add.isFinishing());
		String named = address.replace("http://", "");
		// My Feeds has content once the feed is stored, and only then is the cached feed checked
		// for isFeed().
		AppHost.waitFor(() -> GroupDataCache.getInstance().getMyFeedsBookmark().getContent().length() > 0);
		assertTrue(GroupDataCache.getInstance().getFeedByLink(address).isFeed());
		backToHeadlines();
		chooseCategory("My Feeds");
		AppHost.waitFor(() -> AppHost.shows(list, named));
		AppHost.click(list.getContentView(), named);
		AppHost.waitFor(() -> AppHost.shows(list, "Ferry timetable changes"));

		// removed again from the catalog, where My Feeds lists it
		BrowseActivity browse = browse();
		// A feed added by address is listed under My Feeds in the catalog, inside its own folder
		// named by the label; its star row is found by the full address.
		openFolders(browse, "My Feeds", named);
		tapStar(browse, address);
		// Removal is confirmed three ways: a catdelete= request, the folder row leaving the
		// screen, and the link leaving the cache.
		AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("catdelete=")));
		AppHost.waitFor(() -> !AppHost.shows(browse, named));
		assertNull(GroupDataCache.getInstance().getFeedByLink(address));
	}

	@Test
	public void unreadableAddressShowsTheFailure() throws Exception {
		String address = server.base() + "/feeds/missing.xml";
		AddFeedActivity add = addFeed(address);
		TextView text = (TextView) add.findViewById(R.id.verify_text);
		// Failure is signalled only by the verify text turning red. Its wording stays the progress
		// string, as the last assertion checks.
		AppHost.waitFor(() -> text.getCurrentTextColor() == Color.RED);
		assertNull(GroupDataCache.getInstance().getFeedByLink(address));
		assertNotNull(add);
		assertEquals(add.getString(R.string.feed_add_progress), text.getText().toString());
	}
}
