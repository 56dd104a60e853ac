/*
 * Robolectric tests of the headlines screen and the story viewer, each starting from the state
 * HeadlinesScreen sets up: a fresh process, the stub server and News headlines on screen. They
 * cover drawer navigation and its saved choice, expanding and collapsing groups, refresh, reading
 * stories, subscription locks, context-menu actions, saved stories, fetching all full texts,
 * offline restart and view reporting. Checks read the screen, the GroupDataCache and
 * ItemsDataCache singletons, shared preferences and the stub server's request log. Subscriber
 * tests set the "wl" preference to "1" and restart the headlines screen before opening the story
 * again.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.widget.ContentListLayout;
import com.handmark.mpp.widget.DrawerView;
import com.handmark.mpp.widget.NavigatorLayout;
import com.handmark.mpp.widget.StoryView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


public class HeadlinesTest extends HeadlinesScreen {
	@Test
	public void drawerChoiceMovesPagesAndHeaderAndIsKeptForNextStart() throws Exception {
		NavigatorLayout header = (NavigatorLayout) list.findViewById(R.id.header);
		// After first start the header shows News, and the drawer lists seven categories from the
		// stub data.
		assertEquals(groupId("News"), header.getCurrentCategory());
		assertEquals(7, ((DrawerView) list.findViewById(R.id.category_list)).getAdapter().getCount());
		chooseCategory("Technology");
		assertEquals(groupId("Technology"), header.getCurrentCategory());
		// The drawer choice is written to the top_bookmark setting, which the restart below reads
		// back.
		assertEquals(groupId("Technology"), topBookmark());
		assertTrue(AppHost.shows(list, "Gadgets"));

		// A new process and an activity built with no intent must open on the stored Technology
		// category rather than News.
		AppHost.newProcess();
		ContentListActivity again = Robolectric.buildActivity(ContentListActivity.class).setup().get();
		AppHost.waitFor(() -> again.getContentView() != null);
		assertEquals(groupId("Technology"), again.getContentView().getAdapter().getBookmarkId());
	}

	/** The Technology page with its Gadgets group open. */
	private ContentListLayout openGadgets() throws Exception {
		// Opens Technology, expands Gadgets and waits for one of its headlines. It returns the
		// page so tests can click group rows again.
		chooseCategory("Technology");
		ContentListLayout page = list.getContentView();
		AppHost.click(page, "Gadgets");
		AppHost.waitFor(() -> AppHost.shows(list, "Foldable e-reader reviewed"));
		return page;
	}

	@Test
	public void subGroupOpensWithItsHeadlinesAndCloses() throws Exception {
		ContentListLayout page = openGadgets();
		// A second tap on the open group's row collapses it: its headlines go, but the group row
		// stays.
		AppHost.click(page, "Gadgets");
		AppHost.waitFor(() -> !AppHost.shows(list, "Foldable e-reader reviewed"));
		assertTrue(AppHost.shows(list, "Gadgets"));
	}

	@Test
	public void groupOfSubGroupsClosesTheOpenGroupCleanly() throws Exception {
		ContentListLayout page = openGadgets();
		// Science holds subgroups rather than headlines. Tapping it must close Gadgets and leave
		// no current group, which is -1.
		AppHost.click(page, "Science");
		AppHost.waitFor(() -> !AppHost.shows(list, "Foldable e-reader reviewed"));
		assertEquals(-1, page.getAdapter().getCurrentGroupPos());
	}

	@Test
	public void refreshMenuFetchesTheCategoryAgain() throws Exception {
		// The new story is published to the stub feed before refresh, so it can only appear
		// through a new fetch; the remain= request confirms one was made.
		server.publish("world", "Summit ends with joint statement", "Leaders agreed.", "<p>Leaders agreed.</p>");
		shadowOf(list).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> AppHost.shows(list, "Summit ends with joint statement"));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("remain=")));
	}

	@Test
	public void readingAStoryShowsItsFullTextAndMarksItRead() throws Exception {
		ItemViewerActivity viewer = openStory("Council approves riverside park");
		// Opening a story should fetch its full text, show the byline and load its image. It marks
		// story 9001 read and reports a request carrying both its url= and a title=.
		AppHost.waitFor(() -> AppHost.texts(viewer.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Construction starts in the autumn.")));
		assertTrue(AppHost.shows(viewer, "Jane Doe"));
		StoryView page = (StoryView) viewer.getCurrentView();
		AppHost.waitFor(() -> ((android.widget.ImageView) page.findViewById(R.id.story_image)).getDrawable() != null);
		assertTrue(ItemsDataCache.getInstance().FindStory("9001").getIsStoryRead());
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("url=[" + server.base() + "/story/9001]") && r.contains("title=")));
		// Swiping forward moves to the next headline in list order.
		AppHost.swipe((com.handmark.mpp.widget.ContentViewGroup) viewer.findViewById(R.id.story_layout), true);
		assertEquals("Storm closes coastal highway", ((StoryView) viewer.getCurrentView()).getNewsItem().Title);
	}

	@Test
	public void paidStoryIsLockedInTheTrialAndOpensForSubscribers() throws Exception {
		ContentListLayout page = list.getContentView();
		// The row view is built straight from the adapter so the key icon of the paid story can be
		// read.
		View row = page.getAdapter().getView(AppHost.row(page, "Volcano eruption disrupts flights"), null, page);
		assertEquals(View.VISIBLE, row.findViewById(R.id.key).getVisibility());
		ItemViewerActivity viewer = openStory("Volcano eruption disrupts flights");
		View story = viewer.getCurrentView();
		assertEquals(View.VISIBLE, story.findViewById(R.id.subscription_up).getVisibility());
		assertEquals(View.VISIBLE, story.findViewById(R.id.subscription_down).getVisibility());
		// After background work settles, no content request for /story/9005 may exist, because a
		// locked story's full text is not fetched in the trial.
		AppHost.settle();
		assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("/mpp/content?") && r.contains("/story/9005]")));
		story.findViewById(R.id.subscription_down).performClick();
		// The lower subscription button leads to AuthActivity.
		assertEquals(AuthActivity.class.getName(), AppHost.nextStarted(viewer).getComponent().getClassName());

		// With "wl" set to "1" and the headlines screen restarted, the same story opens with its
		// full text.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("wl", "1").commit();
		backToHeadlines();
		ItemViewerActivity subscriber = openStory("Volcano eruption disrupts flights");
		AppHost.waitFor(() -> AppHost.texts(subscriber.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("for a second day")));
	}

	@Test
	public void failedFullTextShowsRetryAndRetryFetchesAgain() throws Exception {
		// The server is stopped before the story opens so that the full-text fetch fails. It is
		// started again before retry is tapped, and a successful retry hides the retry panel.
		server.stop();
		ItemViewerActivity viewer = openStory("Storm closes coastal highway");
		StoryView page = (StoryView) viewer.getCurrentView();
		View retryPanel = page.findViewById(R.id.noconnection_layout);
		AppHost.waitFor(() -> retryPanel.getVisibility() == View.VISIBLE);
		server.start();
		page.findViewById(R.id.retry).performClick();
		AppHost.waitFor(() -> AppHost.texts(viewer.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("reopen it by noon")));
		assertEquals(View.GONE, retryPanel.getVisibility());
	}

	@Test
	public void textSizeFromStoryMenuRedrawsAndIsKept() throws Exception {
		ItemViewerActivity viewer = openStory("Council approves riverside park");
		shadowOf(viewer).clickMenuItem(R.id.large_text);
		AppHost.waitFor(() -> viewer.getCurrentView() != null);
		TextView text = (TextView) viewer.getCurrentView().findViewById(R.id.story_text);
		// The pixel size divided by scaledDensity gives the size in sp. Large text is 18 sp, and
		// the setting is stored as the string "18.0".
		assertEquals(18f, text.getTextSize() / viewer.getResources().getDisplayMetrics().scaledDensity, 0.01);
		assertEquals("18.0", PreferenceManager.getDefaultSharedPreferences(viewer).getString("text_size", ""));
	}

	@Test
	public void openInBrowserHandsTheHostTheStoryLink() throws Exception {
		ItemViewerActivity viewer = openStory("Council approves riverside park");
		shadowOf(viewer).clickMenuItem(R.id.open_in_browser);
		Intent view = AppHost.nextStarted(viewer);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The browser intent carries the story's link from the stub server.
		assertEquals(server.base() + "/story/9001", view.getDataString());
	}

	@Test
	public void contextMenuMarksReadAndUnread() throws Exception {
		ContentListLayout page = list.getContentView();
		int row = AppHost.row(page, "Storm closes coastal highway");
		// The context item is built for the given row. Marking read and then unread toggles the
		// flag on cached story 9002.
		list.onContextItemSelected(AppHost.contextItem(R.id.mark_item_read, page, row));
		assertTrue(ItemsDataCache.getInstance().FindStory("9002").getIsStoryRead());
		list.onContextItemSelected(AppHost.contextItem(R.id.mark_item_unread, page, row));
		assertFalse(ItemsDataCache.getInstance().FindStory("9002").getIsStoryRead());
	}

	@Test
	public void savedStoryAppearsInSavedCategoryAndCanBeRemoved() throws Exception {
		ContentListLayout page = list.getContentView();
		int row = AppHost.row(page, "Library extends weekend hours");
		list.onContextItemSelected(AppHost.contextItem(R.id.save_story, page, row));
		// Saving shows a toast and marks the GSAVED bookmark as saved. The Saved category, chosen
		// by its resource label, then lists the story, and remove_story takes it out again.
		assertEquals(list.getString(R.string.save_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(GroupDataCache.getInstance().getBookmarkById("GSAVED").isSaved());
		chooseCategory(list.getString(R.string.saved));
		AppHost.waitFor(() -> AppHost.shows(list, "Library extends weekend hours"));
		ContentListLayout saved = list.getContentView();
		list.onContextItemSelected(AppHost.contextItem(R.id.remove_story, saved, AppHost.row(saved, "Library extends weekend hours")));
		AppHost.waitFor(() -> !AppHost.shows(list, "Library extends weekend hours"));
	}

	@Test
	public void getAllStoriesFetchesEveryFullTextForPaidUsers() throws Exception {
		// Only a subscriber reaches this path. The menu starts BoardingCallActivity, its action
		// button begins the download, and completion is seen through the ready_offline_complete
		// toast.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("wl", "1").commit();
		shadowOf(list).clickMenuItem(R.id.get_all_stories);
		ActivityController<BoardingCallActivity> call = Robolectric.buildActivity(BoardingCallActivity.class, AppHost.nextStarted(list)).setup();
		call.get().findViewById(R.id.action_btn).performClick();
		AppHost.waitFor(() -> list.getString(R.string.ready_offline_complete).equals(ShadowToast.getTextOfLatestToast()));
		// All seven stub stories must then hold full text.
		for (String id : new String[] { "9001", "9002", "9003", "9004", "9005", "9006", "9007" }) {
			Story s = ItemsDataCache.getInstance().FindStory(id);
			assertTrue(id, s.isFullStory());
		}
	}

	@Test
	public void getAllStoriesGoesOnWhenItsScreenIsLeft() throws Exception {
		ItemsDataCache cache = ItemsDataCache.getInstance();
		android.os.Handler screen = new android.os.Handler(android.os.Looper.getMainLooper());
		// A positive count means there are stories to fetch. The listener is removed before
		// starting, as when the user leaves the screen, and the fetch must still complete.
		assertTrue(cache.requestBoardingCall(screen) > 0);
		cache.removeBoardingCallListener(screen);
		cache.startBoardingCall(screen);
		AppHost.waitFor(() -> ItemsDataCache.getInstance().FindStory("9001").isFullStory());
	}

	@Test
	public void getAllStoriesIsHiddenBehindTheSubscription() {
		// The options menu is created and prepared as the platform would. Without "wl" the
		// get-all-stories item stays hidden.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.get_all_stories).isVisible());
	}

	@Test
	public void offlineRestartShowsCachedCategoriesAndHeadlines() throws Exception {
		// With the server down and a new process, AccountSetup's next intent opens headlines from
		// data cached on the device. The server is started again afterwards.
		server.stop();
		AppHost.newProcess();
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		Intent next = AppHost.waitForStarted(setup);
		ContentListActivity offline = Robolectric.buildActivity(ContentListActivity.class, next).setup().get();
		AppHost.waitFor(() -> AppHost.shows(offline, "Council approves riverside park"));
		assertTrue(AppHost.shows(offline, "Technology"));
		server.start();
	}

	@Test
	public void storyViewsAreReportedWithTheNextRefresh() throws Exception {
		openStory("Council approves riverside park");
		shadowOf(list).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("tbn=")));
		// The first request carrying tbn= is the refresh after the story was read. Its value must
		// begin with the News category.
		String refresh = server.requests().stream().filter(r -> r.contains("tbn=")).findFirst().get();
		assertTrue(refresh, refresh.contains("tbn=[News"));
	}

	@Test
	public void storyDrawerGoesToAnotherCategory() throws Exception {
		ItemViewerActivity viewer = openStory("Council approves riverside park");
		// Choosing a category in the story viewer's drawer starts the headlines activity with
		// CLEAR_TOP and stores the choice as top_bookmark.
		viewer.findViewById(R.id.topPanelHandle).performClick();
		DrawerView drawer = (DrawerView) viewer.findViewById(R.id.category_list);
		AppHost.click(drawer, "Technology");
		Intent back = AppHost.nextStarted(viewer);
		assertEquals(ContentListActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(groupId("Technology"), topBookmark());
	}

	@Test
	public void emptyCategoryIsFetchedWhenShown() throws Exception {
		// the stories of one category are gone from the device's card, and the app starts again
		String gadgets = GroupDataCache.getInstance().getChildBookmarks(groupId("Technology")).get(0).Id;
		AppHost.newProcessWithSettings();
		ItemsDataCache.getInstance().clearCategoryCache(gadgets);
		list = Robolectric.buildActivity(ContentListActivity.class).setup().get();
		chooseCategory("Technology");
		AppHost.click(list.getContentView(), "Gadgets");
		AppHost.waitFor(() -> AppHost.shows(list, "Foldable e-reader reviewed"));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("remain=[5002]")));
	}
}
