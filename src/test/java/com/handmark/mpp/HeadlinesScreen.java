package com.handmark.mpp;

import android.content.Context;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.widget.ContentListLayout;
import com.handmark.mpp.widget.DrawerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * Tests that begin on the headlines screen after the first start against the stub server, with
 * the steps a user takes there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HeadlinesScreen {
	protected StubServer server;
	protected ContentListActivity list;
	private org.robolectric.android.controller.ActivityController<ContentListActivity> listController;

	/** On a failure, what the app asked of the server, for finding the cause. */
	@org.junit.Rule
	public final org.junit.rules.TestWatcher requestLog = new org.junit.rules.TestWatcher() {
		@Override
		protected void failed(Throwable e, org.junit.runner.Description d) {
			for (String r : server.requests())
				System.out.println(d.getMethodName() + " asked " + r.substring(0, Math.min(240, r.length())));
		}
	};

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		server = AppHost.startServer();
		listController = AppHost.firstStart();
		list = listController.get();
		AppHost.waitFor(() -> AppHost.shows(list, "Council approves riverside park"));
	}

	@After
	public void tearDown() throws Exception {
		AppHost.settle();
		server.stop();
	}

	protected String topBookmark() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("top_bookmark", "");
	}

	protected String groupId(String label) {
		for (com.handmark.mpp.data.Bookmark b : GroupDataCache.getInstance().getTopLevelBookmarks())
			if (b.Label.equals(label))
				return b.Id;
		return null;
	}

	/** Back on the headlines screen from another one: it stops and starts again. */
	protected void backToHeadlines() {
		listController.pause().stop().restart().resume();
	}

	/** Opens the drawer and picks the category, until its page shows. */
	protected void chooseCategory(String label) throws Exception {
		list.findViewById(R.id.topPanelHandle).performClick();
		AppHost.click((DrawerView) list.findViewById(R.id.category_list), label);
		String id = groupId(label);
		AppHost.waitFor(() -> id.equals(list.getContentView().getAdapter().getBookmarkId()));
	}

	/** Chooses Markets, until its quotes show. */
	protected ContentListLayout markets() throws Exception {
		chooseCategory("Markets");
		AppHost.waitFor(() -> AppHost.shows(list, "International Business Machines"));
		return list.getContentView();
	}

	/**
	 * Taps the headline and opens the story viewer that it starts; the headlines screen pauses
	 * and stops behind it, as on a device.
	 */
	protected ItemViewerActivity openStory(String title) throws Exception {
		ItemViewerActivity viewer = openItem(title);
		AppHost.waitFor(() -> AppHost.shows(viewer, title));
		return viewer;
	}

	protected ItemViewerActivity openItem(String title) throws Exception {
		AppHost.click(list.getContentView(), title);
		listController.pause();
		ItemViewerActivity viewer = Robolectric.buildActivity(ItemViewerActivity.class, AppHost.nextStarted(list)).setup().get();
		listController.stop();
		return viewer;
	}
}
