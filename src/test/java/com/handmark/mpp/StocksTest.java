/*
 * Covers the Markets category: the quotes list, the stock detail view, adding symbols, and
 * removing them from three places. Each test opens the category through markets() from the base
 * class, finds rows by their text, and then clicks them or reads fields by view id. Screens that
 * the list starts are built from the intent AppHost.nextStarted reports. Changes to the watch list
 * are checked in the requests sent to the test server, which carry feedtypeupdate and the symbols,
 * and in ItemsDataCache or the rows the list shows afterwards.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.widget.ContentListLayout;
import com.handmark.mpp.widget.StockView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StocksTest extends HeadlinesScreen {

	/**
	 * Returns the first laid-out row whose texts include the given text, or null; only attached
	 * children are searched, so a row outside the visible area is not found.
	 */
	private View rowShowing(ListView page, String text) {
		for (int i = 0; i < page.getChildCount(); i++)
			if (AppHost.texts(page.getChildAt(i)).contains(text))
				return page.getChildAt(i);
		return null;
	}

	@Test
	public void quotesListShowsPriceAndColouredChangeWithActions() throws Exception {
		ContentListLayout page = markets();
		View ibm = rowShowing(page, "IBM");
		assertEquals("165.30", ((TextView) ibm.findViewById(R.id.item_price)).getText().toString());
		TextView change = (TextView) ibm.findViewById(R.id.item_change);
		assertEquals("-0.48%", change.getText().toString());
		// Clicking the change switches it from the percentage -0.48% to the amount -0.80; the row
		// is looked up again on each poll instead of reusing ibm.
		change.performClick();
		AppHost.waitFor(() -> "-0.80".equals(((TextView) rowShowing(page, "IBM").findViewById(R.id.item_change)).getText().toString()));
		// The add and manage actions follow at least one quote row, so their positions are above
		// 0.
		assertTrue(AppHost.row(page, list.getString(R.string.addstocks)) > 0);
		assertTrue(AppHost.row(page, list.getString(R.string.managemystocks)) > 0);
	}

	@Test
	public void stockDetailShowsStatisticsAndRelatedNews() throws Exception {
		AppHost.click(markets(), "Apple Inc. (AAPL) 182.50 +1.25");
		ItemViewerActivity viewer = Robolectric.buildActivity(ItemViewerActivity.class, AppHost.nextStarted(list)).setup().get();
		AppHost.waitFor(() -> viewer.getCurrentView() instanceof StockView);
		StockView stock = (StockView) viewer.getCurrentView();
		// The open price shows two decimals, and the volume uses thousands separators.
		assertEquals("181.25", ((TextView) stock.findViewById(R.id.stock_open)).getText().toString());
		assertEquals("51,234,000", ((TextView) stock.findViewById(R.id.stock_volume)).getText().toString());
		assertEquals("0.96", ((TextView) stock.findViewById(R.id.stock_dividend)).getText().toString());
		View related = ((android.view.ViewGroup) stock.findViewById(R.id.relatednews_layout)).getChildAt(0);
		assertTrue(AppHost.texts(related).contains("Foldable e-reader reviewed"));
		related.performClick();
		// The related story opens in StoryWebActivity, whose WebView gets the story through
		// loadDataWithBaseURL; the wait checks that the data holds the story's text.
		Intent web = AppHost.nextStarted(viewer);
		StoryWebActivity page = Robolectric.buildActivity(StoryWebActivity.class, web).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.web_view);
		// the page is handed over as it is, so its % and # stay text
		AppHost.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null
				&& shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("We tried a reader that folds in half"));
	}

	@Test
	public void addSymbolsAddsKnownOnesAndGivesBackUnknownOnes() throws Exception {
		AppHost.click(markets(), list.getString(R.string.addstocks));
		AddSymbolsActivity add = Robolectric.buildActivity(AddSymbolsActivity.class, AppHost.nextStarted(list)).setup().get();
		EditText field = (EditText) add.findViewById(R.id.stock_symbols);
		// A known and an unknown symbol, separated by a comma and a space; both go into the update
		// request in upper case.
		field.setText("msft, zzzz");
		add.findViewById(R.id.stock_add).performClick();
		TextView message = (TextView) add.findViewById(R.id.stock_message);
		// The unknown symbol stays in the field in upper case, with a red symbolnotfound message,
		// while MSFT is already in the cache.
		AppHost.waitFor(() -> add.getString(R.string.symbolnotfound).equals(message.getText().toString()));
		assertEquals(Color.RED, message.getCurrentTextColor());
		assertEquals("ZZZZ", field.getText().toString());
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("feedtypeupdate") && r.contains("MSFT") && r.contains("ZZZZ")));
		assertTrue(ItemsDataCache.getInstance().stockItemExists("MSFT"));

		// Pressing add with an empty field finishes the screen, and the list then shows the new
		// MSFT row.
		field.setText("");
		add.findViewById(R.id.stock_add).performClick();
		AppHost.waitFor(() -> add.isFinishing());
		AppHost.waitFor(() -> AppHost.row(list.getContentView(), "Microsoft Corp. (MSFT) 410.10 +2.05") >= 0);
	}

	@Test
	public void addSymbolsAddsOneThatIsPartOfAListedSymbol() throws Exception {
		AppHost.click(markets(), list.getString(R.string.addstocks));
		AddSymbolsActivity add = Robolectric.buildActivity(AddSymbolsActivity.class, AppHost.nextStarted(list)).setup().get();
		((EditText) add.findViewById(R.id.stock_symbols)).setText("aap");
		add.findViewById(R.id.stock_add).performClick();
		AppHost.waitFor(() -> add.isFinishing());
		// The lookahead (?!L) needs an AAP that is not followed by L, so a request that lists only
		// AAPL does not match; (?s) lets the dots cross line breaks in a logged request.
		assertTrue(server.requests().stream().anyMatch(r -> r.matches("(?s).*feedtypeupdate.*AAP(?!L).*")));
		AppHost.waitFor(() -> AppHost.row(list.getContentView(), "Aap Harbour Supplies (AAP) 12.40 +0.10") >= 0);
	}

	@Test
	public void removeFromContextMenuSendsTheListWithoutIt() throws Exception {
		ContentListLayout page = markets();
		// A context menu item is built for the IBM row's position and passed straight to the
		// list's handler.
		list.onContextItemSelected(AppHost.contextItem(R.id.remove_stock, page, AppHost.row(page, "International Business Machines (IBM) 165.30 -0.80")));
		AppHost.waitFor(() -> !AppHost.shows(list, "International Business Machines"));
		assertTrue(AppHost.shows(list, "Apple Inc."));
		// reduce keeps the last feedtypeupdate request, the one sent for this removal, which must
		// no longer list IBM.
		String update = server.requests().stream().filter(r -> r.contains("feedtypeupdate")).reduce((a, b) -> b).get();
		assertFalse(update, update.contains("IBM"));
	}

	@Test
	public void removeFromStockDetailUpdatesAndCloses() throws Exception {
		AppHost.click(markets(), "International Business Machines (IBM) 165.30 -0.80");
		ItemViewerActivity viewer = Robolectric.buildActivity(ItemViewerActivity.class, AppHost.nextStarted(list)).setup().get();
		AppHost.waitFor(() -> viewer.getCurrentView() instanceof StockView);
		// Removing from the detail view shows stockupdatefinished and finishes the viewer, after
		// which the cache must no longer hold IBM.
		viewer.getCurrentView().findViewById(R.id.stock_remove).performClick();
		AppHost.waitFor(() -> viewer.isFinishing());
		assertEquals(list.getString(R.string.stockupdatefinished), ShadowToast.getTextOfLatestToast());
		assertFalse(ItemsDataCache.getInstance().stockItemExists("IBM"));
	}

	@Test
	public void manageStocksRemovesTheTickedSymbols() throws Exception {
		AppHost.click(markets(), list.getString(R.string.managemystocks));
		ManageStocksActivity manage = Robolectric.buildActivity(ManageStocksActivity.class, AppHost.nextStarted(list)).setup().get();
		ListView symbols = (ListView) manage.findViewById(R.id.listview);
		// Both symbol rows must be laid out before IBM's checkbox is ticked. Removing the ticked
		// symbols finishes the screen, and the list then drops the IBM row.
		AppHost.waitFor(() -> symbols.getChildCount() == 2);
		rowShowing(symbols, "IBM").findViewById(R.id.item_selection).performClick();
		manage.findViewById(R.id.stocks_removeselected).performClick();
		AppHost.waitFor(() -> manage.isFinishing());
		assertEquals(manage.getString(R.string.stockupdatefinished), ShadowToast.getTextOfLatestToast());
		AppHost.waitFor(() -> !AppHost.shows(list, "International Business Machines"));
	}
}
