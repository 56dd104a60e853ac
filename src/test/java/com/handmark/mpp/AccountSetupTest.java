/*
 * Robolectric tests of the app's start: the launcher layout and its sign-in redirect, first
 * account creation against the stub server, refused or unreachable sign-in, a failing setup step,
 * and a second start served from the cache. Each test begins from fresh process state with the
 * stub server running. Each ends by letting in-flight server calls finish before the server stops,
 * so no reply reaches the next test's screens.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.handmark.mpp.Fierce.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The singletons are cleared and storage is mounted before the server starts, so each test
		// sees a first-start device.
		AppHost.newProcess();
		server = AppHost.startServer();
	}

	@After
	public void tearDown() throws Exception {
		// Settling first lets pending server calls finish against a live server before it is
		// stopped.
		AppHost.settle();
		server.stop();
	}

	@Test
	public void launcherShowsMainLayoutAndAsksForSignInFirst() {
		AccountSetup activity = Robolectric.buildActivity(AccountSetup.class).setup().get();
		ImageView hand = (ImageView) activity.findViewById(R.id.hand_layout);
		assertTrue(hand.getDrawable() instanceof AnimationDrawable);
		assertTrue(activity.findViewById(R.id.toast) != null);
		// registration is on and no user is stored: the subscription check comes first
		assertEquals(AuthActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void firstStartCreatesAccountAndShowsDefaultHeadlines() throws Exception {
		ContentListActivity list = AppHost.firstStart().get();
		// Headlines arrive from worker threads, so the test waits for them instead of asserting at
		// once.
		AppHost.waitFor(() -> AppHost.shows(list, "Council approves riverside park"));
		assertTrue(AppHost.shows(list, "News"));
		assertTrue(AppHost.row(list.getContentView(), "Trade talks resume in Geneva") > 0);
		// Account creation shows in the stub's request log as a request containing "folderadd=".
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("folderadd=")));
	}

	/** The sign-in screen as the launcher opens it, filled in and sent, until it shows its failure. */
	private AuthActivity signIn(String user, String password) throws Exception {
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		// The sign-in screen is built from the intent the launcher actually started.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, AppHost.nextStarted(setup)).setup().get();
		((EditText) auth.findViewById(R.id.username)).setText(user);
		((EditText) auth.findViewById(R.id.password)).setText(password);
		auth.findViewById(R.id.btn_done).performClick();
		// The helper returns only after the login-failure dialog appears, so it suits only tests
		// that expect sign-in to fail.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& auth.getString(R.string.auth_login_fail_title).equals(AppHost.shadowTitle(ShadowAlertDialog.getLatestAlertDialog())));
		return auth;
	}

	@Test
	public void refusedSignInShowsErrorAndKeepsPremiumLocked() throws Exception {
		AuthActivity auth = signIn("alice", "secret");
		// The stub logs the user name in brackets inside the auth request's query.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/mpp/auth?") && r.contains("user=[alice]")));
		assertFalse(auth.isFinishing());
		// "wl" still reads "0", the same as the default passed here, so the refused sign-in stored
		// nothing different.
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(auth).getString("wl", "0"));
	}

	@Test
	public void failedConnectionDoesNotCountAsSignIn() throws Exception {
		// The server is stopped before sign-in, so the request cannot connect at all.
		server.stop();
		AuthActivity auth = signIn("alice", "secret");
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(auth).getString("wl", "0"));
	}

	@Test
	public void startWithServerDownShowsNoConnection() throws Exception {
		server.stop();
		// A stored user and a stored edition are put in place before the launcher starts, so it
		// starts with them while the server is down.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("auth_user", "trial").commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("mpp-edition", "en-US").commit();
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(setup.getString(R.string.no_connection), AppHost.shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void failedSetupStepShowsNoConnectionAndGoesNoFurther() throws Exception {
		java.lang.reflect.Field catalog = StubServer.class.getDeclaredField("catalogName");
		catalog.setAccessible(true);
		catalog.set(server, "elsewhere"); // the catalog call now answers 404
		AccountSetup setup = AppHost.setUpAccount().get();
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Settling lets any remaining setup steps run before the checks that nothing further
		// happened.
		AppHost.settle();
		assertEquals(setup.getString(R.string.no_connection), AppHost.shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
		// No rss request means setup stopped before fetching feeds.
		assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("/mpp/rss?")));
		// null means the launcher started no further activity.
		assertEquals(null, AppHost.nextStarted(setup));
	}

	@Test
	public void secondStartOpensCacheAndRefreshesOnlyWhenStale() throws Exception {
		AppHost.firstStart().get();
		AppHost.newProcess();
		// Only requests after this count are checked, so the first start's traffic is excluded.
		int before = server.requests().size();
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		Intent next = AppHost.waitForStarted(setup);
		ContentListActivity list = Robolectric.buildActivity(ContentListActivity.class, next).setup().get();
		AppHost.waitFor(() -> AppHost.shows(list, "Council approves riverside park"));
		// A start from fresh cache sends neither favfeed nor unique requests.
		assertFalse(server.requests().subList(before, server.requests().size()).stream()
				.anyMatch(r -> r.contains("favfeed=") || r.contains("unique=")));

		server.publish("top", "Bridge reopens after repairs", "Traffic flows again.", "<p>Traffic flows again.</p>");
		// Pushing last_updated back 2 × 3600 × 1000 = 7,200,000 ms (two hours) makes the cache
		// count as stale.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
				.putLong("last_updated", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
		// A new process is needed so the changed timestamp is read again.
		AppHost.newProcess();
		ContentListActivity stale = Robolectric.buildActivity(ContentListActivity.class).setup().get();
		AppHost.waitFor(() -> AppHost.shows(stale, "Bridge reopens after repairs"));
		assertTrue(AppHost.shows(stale, "Council approves riverside park"));
		// reduce keeps the last matching request, which is the refresh made by this stale start.
		String refresh = server.requests().stream().filter(r -> r.contains("favfeed=")).reduce((a, b) -> b).get();
		assertTrue(refresh.contains("tokens=[-1,r2;"));
	}
}
