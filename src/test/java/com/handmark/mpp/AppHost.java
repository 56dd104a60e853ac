package com.handmark.mpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * The host's part in the tests: the stub server on the port that properties.xml names, a fresh
 * device (the app's singletons cleared, as after a process start), waiting for the app's worker
 * threads, and the first start as a user goes through it.
 */
public class AppHost {
	public static final int PORT = 8765;

	public static StubServer startServer() throws Exception {
		StubServer server = new StubServer(PORT, new File("stubs/data"));
		server.start();
		// the URL shortener that the app names is reached through the stub server as its proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
		return server;
	}

	/**
	 * A new process of the app: the worker threads of the old one end, the static caches are
	 * dropped, the SD card is mounted.
	 */
	public static void newProcess() throws Exception {
		stopThreads("com.handmark.mpp.data.ItemsDataCache", "_SingleInstance", "mImageThread");
		stopThreads("com.handmark.mpp.data.AdvertisingCache", "mInstance", "mMediaThread", "mImageThread");
		clear("com.handmark.mpp.data.Configuration", "_SingleInstance", "mAppContext", "config_properties");
		clear("com.handmark.mpp.data.AppSettings", "mInstance", "mAppContext");
		clear("com.handmark.mpp.data.GroupDataCache", "_SingleInstance");
		clear("com.handmark.mpp.data.ItemsDataCache", "_SingleInstance");
		clear("com.handmark.mpp.data.AdvertisingCache", "mInstance");
		Field queue = Class.forName("com.handmark.mpp.Fierce.UpdateService").getDeclaredField("sAppWidgetIds");
		queue.setAccessible(true);
		((java.util.Collection<?>) queue.get(null)).clear();
		Field reloads = Class.forName("com.handmark.mpp.util.ContentUtils").getDeclaredField("sReloads");
		reloads.setAccessible(true);
		((java.util.Map<?, ?>) reloads.get(null)).clear();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void stopThreads(String cls, String instance, String... threads) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(instance);
		f.setAccessible(true);
		Object cache = f.get(null);
		for (String name : threads) {
			Field t = Class.forName(cls).getDeclaredField(name);
			t.setAccessible(true);
			Thread thread = cache == null ? null : (Thread) t.get(cache);
			if (thread != null)
				thread.interrupt();
		}
	}

	private static void clear(String cls, String... fields) throws Exception {
		for (String name : fields) {
			Field f = Class.forName(cls).getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** A new process whose own settings are read, as the app reads them before any cache. */
	public static void newProcessWithSettings() throws Exception {
		newProcess();
		com.handmark.mpp.data.Configuration.getInstance(RuntimeEnvironment.getApplication());
	}

	/** An account tree as the server's first reply builds it: the root, and News with one feed. */
	public static com.handmark.mpp.data.GroupDataCache newsTree() {
		com.handmark.mpp.data.GroupDataCache tree = com.handmark.mpp.data.GroupDataCache.getTempInstance();
		tree.addBookmark(new com.handmark.mpp.data.Bookmark("G000", "All", "G5"));
		tree.addBookmark(new com.handmark.mpp.data.Bookmark("G5", "News", "F7"));
		com.handmark.mpp.data.Feed feed = new com.handmark.mpp.data.Feed("F7", "Top");
		feed.setBookmarkId("G5");
		tree.addFeed(feed);
		return tree;
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Lets the app's server calls still in flight finish and deliver their results, so that none
	 * reaches the next test's screens.
	 */
	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(stack ->
				java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("com.handmark.mpp.server.MppServerBase")
						&& f.getMethodName().equals("Process")))) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits until the activity starts another one, and returns that start. */
	public static Intent waitForStarted(Activity a) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(a)) != null);
		return started[0];
	}

	/**
	 * The first start: the launcher, "try it first" on the sign-in screen, the first edition, then
	 * account creation until the launcher opens the headlines.
	 */
	public static ActivityController<ContentListActivity> firstStart() throws Exception {
		return Robolectric.buildActivity(ContentListActivity.class, waitForStarted(setUpAccount().get())).setup();
	}

	/** The first start until the launcher asks the server for the new account. */
	public static ActivityController<AccountSetup> setUpAccount() throws Exception {
		ActivityController<AccountSetup> setup = Robolectric.buildActivity(AccountSetup.class).setup();
		Intent auth = nextStarted(setup.get());
		AuthActivity authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
		authActivity.findViewById(com.handmark.mpp.Fierce.R.id.try_layout).performClick();
		setup.pause().stop().restart().resume();
		Intent edition = nextStarted(setup.get());
		SelectEditionActivity select = Robolectric.buildActivity(SelectEditionActivity.class, edition).setup().get();
		ListView editions = (ListView) select.findViewById(com.handmark.mpp.Fierce.R.id.content);
		editions.performItemClick(null, 0, 0);
		setup.pause().stop().restart().resume();
		return setup;
	}

	public static boolean shows(Activity a, String text) {
		return texts(a.getWindow().getDecorView()).contains(text);
	}

	public static String shadowTitle(android.app.Dialog d) {
		return String.valueOf(((org.robolectric.shadows.ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getTitle());
	}

	/**
	 * A finger swipe across the pager, right to left for the next page, then the frames that run
	 * its scroll until it settles.
	 */
	public static void swipe(com.handmark.mpp.widget.ContentViewGroup pager, boolean toNext) throws InterruptedException {
		int from = pager.getCurrentScreen();
		// the finger is on the page itself, which may be shorter than the pager
		float y = Math.min(pager.getHeight(), pager.getCurrentScreenView().getHeight()) / 2f, start = pager.getWidth() * (toNext ? 0.9f : 0.1f), end = pager.getWidth() * (toNext ? 0.1f : 0.9f);
		long down = android.os.SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, start, y, 0));
		for (int i = 1; i <= 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
					android.view.MotionEvent.ACTION_MOVE, start + (end - start) * i / 8, y, 0));
		}
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, end, y, 0));
		waitFor(() -> {
			pager.computeScroll();
			return pager.getCurrentScreen() != from;
		});
	}

	/** The list row that shows the text, or -1. */
	public static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && text.equals(label(item)))
				return i;
		}
		return -1;
	}

	public static void click(ListView list, String text) {
		int row = row(list, text);
		list.performItemClick(rowView(list, row), row, row);
	}

	/** The view that shows the list's row at that position, while it is on screen. */
	public static View rowView(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static org.robolectric.shadows.ShadowAppWidgetManager widgetHost() {
		return shadowOf(android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/**
	 * A widget placed on the home screen: the launcher binds it to the provider that the manifest
	 * declares and opens its configure screen, where the category is chosen.
	 */
	public static com.handmark.mpp.Fierce.WidgetConfigure configureWidget(String category) {
		Application app = RuntimeEnvironment.getApplication();
		int widget = widgetHost().createWidget(com.handmark.mpp.Fierce.NewsWidget.class, com.handmark.mpp.Fierce.R.layout.widget_loading);
		android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
		info.provider = new android.content.ComponentName(app, com.handmark.mpp.Fierce.NewsWidget.class);
		info.configure = new android.content.ComponentName(app, com.handmark.mpp.Fierce.WidgetConfigure.class);
		info.initialLayout = com.handmark.mpp.Fierce.R.layout.widget_loading;
		widgetHost().putWidgetInfo(widget, info);
		Intent configure = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, com.handmark.mpp.Fierce.WidgetConfigure.class).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		com.handmark.mpp.Fierce.WidgetConfigure setup = Robolectric.buildActivity(com.handmark.mpp.Fierce.WidgetConfigure.class, configure).setup().get();
		click((ListView) setup.findViewById(com.handmark.mpp.Fierce.R.id.category_list), category);
		return setup;
	}

	/** The host runs each service start that the app asks for, until the service's work is done. */
	public static void runServices() throws Exception {
		Intent start;
		while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildService(com.handmark.mpp.Fierce.UpdateService.class, start).create().startCommand(0, 1);
		Field running = com.handmark.mpp.Fierce.UpdateService.class.getDeclaredField("sThreadRunning");
		running.setAccessible(true);
		waitFor(() -> {
			try {
				return !running.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Runs the widget's update until it shows a headline. */
	public static void showWidget(int widget) throws Exception {
		runServices();
		waitFor(() -> widgetHost().getViewFor(widget) != null && !widgetText(widget, com.handmark.mpp.Fierce.R.id.headline).isEmpty());
	}

	public static String widgetText(int widget, int id) {
		return ((TextView) widgetHost().getViewFor(widget).findViewById(id)).getText().toString();
	}

	/** An activity's result handed back to the one that started it, as the host does. */
	public static void returnResult(Activity from, Activity to, Intent request) {
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** A story's title, a group's or an action row's label. */
	private static String label(Object item) {
		if (item instanceof com.handmark.mpp.widget.ListActionItem)
			return ((com.handmark.mpp.widget.ListActionItem) item).Label;
		if (item instanceof com.handmark.mpp.widget.ContentWrapper)
			return ((com.handmark.mpp.widget.ContentWrapper) item).Label;
		if (item instanceof com.handmark.mpp.data.Story)
			return ((com.handmark.mpp.data.Story) item).Title;
		if (item instanceof com.handmark.mpp.data.GroupListItem)
			return ((com.handmark.mpp.data.GroupListItem) item).Label;
		return null;
	}

	/** A context-menu choice on a list row, as the list hands it to the activity. */
	public static android.view.MenuItem contextItem(int id, ListView list, int position) {
		return new org.robolectric.fakes.RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		};
	}

	/** Every text the window shows, in view order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
