/*
 * Places home-screen widgets through the configure screen and checks what they store, show and do.
 * placeWidget runs WidgetConfigure for a category, requires RESULT_OK with the same widget id, and
 * then shows the widget. Each widget's settings live in the "widgets" preferences file under the
 * id followed by _widget_catid and _widget_configured. Updates go through UpdateService, so after
 * a broadcast, a restart or an arrow click the test runs the queued services and waits for the
 * headline text to change.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handmark.mpp.Fierce.NewsWidget;
import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.Fierce.UpdateService;
import com.handmark.mpp.Fierce.WidgetConfigure;
import com.handmark.mpp.data.GroupDataCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends HeadlinesScreen {
	/**
	 * Both fields use the Robolectric application, so the widget manager shadow and the
	 * preferences belong to the same app.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));


	private String shown(int widget, int id) {
		return AppHost.widgetText(widget, id);
	}

	private void runServices() throws Exception {
		AppHost.runServices();
	}

	/** A widget placed on the home screen and set up on the category. */
	private int placeWidget(String category) throws Exception {
		com.handmark.mpp.Fierce.WidgetConfigure setup = AppHost.configureWidget(category);
		int widget = setup.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// The configure screen must return RESULT_OK and echo the widget id back, which the widget
		// host needs before it keeps the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertEquals(widget, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		AppHost.showWidget(widget);
		return widget;
	}

	private SharedPreferences widgets() {
		return app.getSharedPreferences("widgets", Context.MODE_PRIVATE);
	}

	@Test
	public void configuringANewWidgetKeepsItsCategory() throws Exception {
		int widget = placeWidget("Gadgets");
		// Choosing Gadgets must store the Id of the first child bookmark of the Technology group
		// and mark the widget configured.
		assertEquals(GroupDataCache.getInstance().getChildBookmarks(groupId("Technology")).get(0).Id, widgets().getString(widget + "_widget_catid", ""));
		assertTrue(widgets().getBoolean(widget + "_widget_configured", false));
	}

	@Test
	public void withoutAnAccountConfiguringSaysSoAndOpensSetup() {
		// With the user preference emptied, configuring must show widget_init_app, start
		// AccountSetup and cancel the widget.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user", "").commit();
		Intent configure = new Intent(app, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		WidgetConfigure setup = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		assertEquals(app.getString(R.string.widget_init_app), ShadowToast.getTextOfLatestToast());
		assertEquals(AccountSetup.class.getName(), AppHost.nextStarted(setup).getComponent().getClassName());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
	}

	@Test
	public void widgetShowsAHeadlineOfItsCategoryWithItsName() throws Exception {
		int widget = placeWidget("News");
		// the first update steps from position 0 to the second story
		assertEquals("Storm closes coastal highway", shown(widget, R.id.headline));
		assertEquals("News", shown(widget, R.id.category));

		// the host's update broadcast queues each configured widget once
		int other = placeWidget("News");
		// Both ids go into one update call, and each widget must move on from the second story to
		// the next one.
		new NewsWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { widget, other });
		runServices();
		AppHost.waitFor(() -> "Trade talks resume in Geneva".equals(shown(widget, R.id.headline)));
		assertEquals("Trade talks resume in Geneva", shown(other, R.id.headline));
	}

	@Test
	public void serviceRestartedWithoutAnIntentStillUpdates() throws Exception {
		int widget = placeWidget("News");
		com.handmark.mpp.Fierce.UpdateService.requestUpdate(new int[] { widget });
		// the system brings a sticky service back after its process was killed
		Robolectric.buildService(com.handmark.mpp.Fierce.UpdateService.class).create().get().onStartCommand(null, 0, 2);
		runServices();
		AppHost.waitFor(() -> "Trade talks resume in Geneva".equals(shown(widget, R.id.headline)));
	}

	@Test
	public void arrowsMoveTheHeadlineAndWrap() throws Exception {
		int widget = placeWidget("News");
		// Left steps back from the second story to the first, a second left wraps to the last of
		// the five, and right wraps forward to the first again.
		host.getViewFor(widget).findViewById(R.id.left).performClick();
		runServices();
		AppHost.waitFor(() -> "Council approves riverside park".equals(shown(widget, R.id.headline)));
		host.getViewFor(widget).findViewById(R.id.left).performClick();
		runServices();
		// News holds five stories, newest first
		AppHost.waitFor(() -> "Library extends weekend hours".equals(shown(widget, R.id.headline)));
		host.getViewFor(widget).findViewById(R.id.right).performClick();
		runServices();
		AppHost.waitFor(() -> "Council approves riverside park".equals(shown(widget, R.id.headline)));
	}

	@Test
	public void tappingTheHeadlineOpensItsStory() throws Exception {
		int widget = placeWidget("News");
		host.getViewFor(widget).findViewById(R.id.widget).performClick();
		// Tapping the widget body starts the viewer from the application, so the intent is read
		// from the app's shadow rather than from an activity.
		Intent open = shadowOf(app).getNextStartedActivity();
		ItemViewerActivity viewer = Robolectric.buildActivity(ItemViewerActivity.class, open).setup().get();
		AppHost.waitFor(() -> AppHost.shows(viewer, "Storm closes coastal highway"));
		assertEquals("Storm closes coastal highway", ((com.handmark.mpp.widget.StoryView) viewer.getCurrentView()).getNewsItem().Title);
	}

	@Test
	public void deletingAndDisablingRemoveTheSettingsAndStopTheService() throws Exception {
		int widget = placeWidget("News");
		NewsWidget provider = new NewsWidget();
		// Deleting a widget removes both of its keys; the disabled broadcast, which the platform
		// sends when the last widget goes, must stop UpdateService.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		assertFalse(widgets().contains(widget + "_widget_catid"));
		assertFalse(widgets().contains(widget + "_widget_configured"));
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
