/*
 * Drives the settings, help, about, feedback, more-apps and web-dialog screens from the headlines
 * list inherited from HeadlinesScreen, checking what each screen shows, what it stores and which
 * screen or request it leads to. Each screen is reached by clicking a menu item on `list` and then
 * building the activity from the intent that AppHost.nextStarted reports, so the click must come
 * before the build. `tap` and `choose` reproduce a row tap and a dialog choice without drawing any
 * dialog, and `served` confirms that addresses the app loads exist on the test server, whose
 * request log shows what the app asked for.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;

public class SettingsTest extends HeadlinesScreen {

	/**
	 * Opens settings the way a user does: the menu click makes the list start an activity, and
	 * AppHost.nextStarted hands back that intent so Robolectric can build and set up the screen it
	 * names.
	 */
	private SettingsActivity settings() {
		shadowOf(list).clickMenuItem(R.id.settings);
		return Robolectric.buildActivity(SettingsActivity.class, AppHost.nextStarted(list)).setup().get();
	}

	/** Taps a preference in the settings list, as its screen hands the tap on. */
	private static void tap(SettingsActivity settings, String key) {
		// The root adapter holds the rows in list order, so the index whose key matches is the
		// position that the screen's onItemClick is given, with null for the row view and the
		// index as both position and id.
		ListView rows = settings.getListView();
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
				settings.getPreferenceScreen().onItemClick(rows, null, i, i);
	}

	/** A choice in a list setting, as its dialog makes it. */
	private static void choose(ListPreference pref, String value) {
		// Runs the preference's change listener first, as the dialog would, and stores the value
		// only when there is no listener or the listener accepts it; a refused value leaves the
		// stored setting as it was.
		Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
		if (listener == null || listener.onPreferenceChange(pref, value))
			pref.setValue(value);
	}

	/**
	 * Asserts the test server answers the address with HTTP 200, so a URL the app loads or hands
	 * on points at a page that exists.
	 */
	private static void served(String url) throws Exception {
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void textSizeAndStoriesPerCategoryAreKeptAndUsed() throws Exception {
		SettingsActivity settings = settings();
		// The value "22.0" must show the R.string.huge label as its summary and be stored under
		// text_size in the default preferences.
		ListPreference size = (ListPreference) settings.findPreference("text_size");
		choose(size, "22.0");
		assertEquals(settings.getString(R.string.huge), size.getSummary().toString());
		choose((ListPreference) settings.findPreference("stories_limit"), "20");
		assertEquals("22.0", PreferenceManager.getDefaultSharedPreferences(list).getString("text_size", ""));

		// Finishing settings and refreshing makes the list fetch again; the wait passes only once
		// a request carries both remain= and maxitems=[20], which shows the stories_limit choice
		// reached the request.
		settings.finish();
		shadowOf(list).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("remain=") && r.contains("maxitems=[20]")));
		ItemViewerActivity viewer = openStory("Council approves riverside park");
		TextView text = (TextView) viewer.getCurrentView().findViewById(R.id.story_text);
		// getTextSize returns pixels, so dividing by scaledDensity gives the scaled-pixel size
		// back; for example, at a scaledDensity of 1.5 a 33 px size reads 22, within the 0.01
		// tolerance.
		assertEquals(22f, text.getTextSize() / viewer.getResources().getDisplayMetrics().scaledDensity, 0.01);
	}

	@Test
	public void entriesShowTheirSummariesAndOpenTheirScreens() throws Exception {
		// The user name is written before settings() builds the screen, so the twitter_user
		// summary assertion sees it.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("twitter_user", "alice").commit();
		SettingsActivity settings = settings();
		assertEquals("United States", settings.findPreference("sel_edition").getSummary().toString());
		assertEquals("alice", settings.findPreference("twitter_user").getSummary().toString());
		assertTrue(settings.findPreference("subscription") != null);
		// Each tap is checked right after it against the next intent the settings activity
		// started, so taps and checks stay paired in this order.
		tap(settings, "sel_edition");
		assertEquals(SelectEditionActivity.class.getName(), AppHost.nextStarted(settings).getComponent().getClassName());
		tap(settings, "subscription_login");
		assertEquals(AuthActivity.class.getName(), AppHost.nextStarted(settings).getComponent().getClassName());
		tap(settings, "d_user");
		Intent login = AppHost.nextStarted(settings);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The d_user entry opens the login screen with action extra 5; SharingTest opens
		// LoginActivity with the same value and gets the sign-out button.
		assertEquals(5, login.getIntExtra("action", 0));
		tap(settings, "fb_user");
		assertEquals(FBLoginActivity.class.getName(), AppHost.nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void subscriptionEntryOnlyWhileRegistrationIsOn() {
		// With userRegistration.enabled set to 0 before the screen is built, the subscription
		// entry must be absent, the opposite of the previous test where it is present.
		Configuration.SetProperty("userRegistration.enabled", "0");
		assertNull(settings().findPreference("subscription"));
	}

	@Test
	public void chosenEditionIsKeptAndTheRefreshAsksInItsLanguage() throws Exception {
		Intent intent = new Intent(list, SelectEditionActivity.class);
		// The edition picker is built directly. Row 1 must read Deutschland, and clicking it must
		// finish the screen, send a favfeed request with l=[de-DE] and store de-DE as mpp-edition
		// in the app_settings file.
		SelectEditionActivity select = Robolectric.buildActivity(SelectEditionActivity.class, intent).setup().get();
		ListView editions = (ListView) select.findViewById(R.id.content);
		assertEquals("Deutschland", ((TextView) editions.getChildAt(1)).getText().toString());
		editions.performItemClick(editions.getChildAt(1), 1, 1);
		// Waiting for isFinishing ensures the pick has been handled before the request log and
		// preferences are read.
		AppHost.waitFor(() -> select.isFinishing());
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("favfeed=") && r.contains("l=[de-DE]")));
		assertEquals("de-DE", list.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("mpp-edition", ""));
	}

	@Test
	public void helpLoadsItsPageAndHandsOnTheQuestions() throws Exception {
		// Help loads server.base()/help.html in its WebView. Its FAQ button must hand the host an
		// ACTION_VIEW intent for /faq.html instead of loading it in place.
		shadowOf(list).clickMenuItem(R.id.help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, AppHost.nextStarted(list)).setup().get();
		String page = shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals(server.base() + "/help.html", page);
		served(page);
		help.findViewById(R.id.faqs_btn).performClick();
		Intent faq = AppHost.nextStarted(help);
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(server.base() + "/faq.html", faq.getDataString());
		served(faq.getDataString());
	}

	@Test
	public void aboutShowsVersionAccountAndDevice() {
		shadowOf(list).clickMenuItem(R.id.about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, AppHost.nextStarted(list)).setup().get();
		String info = ((TextView) about.findViewById(R.id.account_info)).getText().toString();
		String user = PreferenceManager.getDefaultSharedPreferences(list).getString("user", "");
		// The account text must start with the version, a newline and the user from the default
		// preferences, and name the device model; passing info as the message prints the whole
		// text when an assertion fails.
		assertTrue(info, info.startsWith("Version 1.0 local\nAccount: " + user + "\n"));
		assertTrue(info, info.contains("Device: " + android.os.Build.MODEL));
	}

	@Test
	public void feedbackHandsTheHostAMailWithTheAccount() {
		shadowOf(list).clickMenuItem(R.id.feedback);
		Intent chooser = AppHost.nextStarted(list);
		// Feedback starts a chooser whose EXTRA_INTENT carries the ACTION_SEND mail; its body must
		// hold the ver:1.0|acct:<user>|| segment built from the same user preference.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(list.getString(R.string.send_feedback_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(list.getString(R.string.feedback_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String user = PreferenceManager.getDefaultSharedPreferences(list).getString("user", "");
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ver:1.0|acct:" + user + "||"));
	}

	@Test
	public void moreAppsOpensTheStoreAddress() throws Exception {
		shadowOf(list).clickMenuItem(R.id.more_apps);
		SimpleWebActivity store = Robolectric.buildActivity(SimpleWebActivity.class, AppHost.nextStarted(list)).setup().get();
		String page = shadowOf((WebView) store.findViewById(R.id.web_view)).getLastLoadedUrl();
		// More apps opens a SimpleWebActivity on /store with x=1 and r_id=7 in the query, and the
		// server must serve that exact address.
		assertEquals(server.base() + "/store?x=1&r_id=7", page);
		served(page);
	}

	@Test
	public void webDialogOpensWhenStarted() {
		// The dialog takes its URL from the WebViewUrl extra and its title from the DialogTitleId
		// string resource id; both must be in place once setup() has run.
		Intent intent = new Intent(list, SimpleWebDialog.class).putExtra("WebViewUrl", server.base() + "/help.html")
				.putExtra("DialogTitleId", R.string.help);
		SimpleWebDialog dialog = Robolectric.buildActivity(SimpleWebDialog.class, intent).setup().get();
		assertEquals(dialog.getString(R.string.help), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		assertEquals(server.base() + "/help.html", shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
