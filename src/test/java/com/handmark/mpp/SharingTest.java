/*
 * Exercises sharing from the story, stock, image and app menus through ShareActivity to mail, text
 * message and each channel's sign-in and posting screens. A share starts from a view's Share
 * button, and `choose` clicks the row whose texts include a label. For channels that need an
 * account, `signIn` fills LoginActivity and returns its result to the share with
 * AppHost.returnResult, after which the share starts the posting screen. Each post reaches the
 * test server, whose posts() list records it as one line of channel, account, title and address.
 * Configuration properties and the default preferences change which channels appear and which
 * account is used.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.server.MppFacebook;
import com.handmark.mpp.server.MppImage;
import com.handmark.mpp.widget.StockView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharingTest extends HeadlinesScreen {

	/** The share list of a story, from the Share button of its page. */
	private ShareActivity shareStory(String title) throws Exception {
		// openStory, from the base class, returns the story's viewer; its Share button makes the
		// viewer start the share screen, which is then built from that intent.
		ItemViewerActivity viewer = openStory(title);
		viewer.getCurrentView().findViewById(R.id.story_share).performClick();
		return Robolectric.buildActivity(ShareActivity.class, AppHost.nextStarted(viewer)).setup().get();
	}

	private static void choose(ShareActivity share, int label) {
		// Finds a row by its label among all the row's texts rather than by position, so hiding a
		// channel does not change which row gets clicked.
		ListView ways = (ListView) share.findViewById(R.id.content);
		for (int i = 0; i < ways.getAdapter().getCount(); i++)
			if (AppHost.texts(ways.getChildAt(i)).contains(share.getString(label)))
				ways.performItemClick(ways.getChildAt(i), i, i);
	}

	/** Signs in on the login screen that the share started, and hands its result back. */
	private void signIn(ShareActivity share, String user, String password) throws Exception {
		// The login request is taken from the share before the form is filled and is kept so
		// returnResult can pair the result with the request the share made.
		Intent request = AppHost.nextStarted(share);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Waiting for the login to finish ensures its result is set before it is handed back to
		// the share.
		AppHost.waitFor(() -> login.isFinishing());
		AppHost.returnResult(login, share, request);
	}

	@Test
	public void storySharesByEmailAndByTextWithTheShortAddress() throws Exception {
		ShareActivity share = shareStory("Council approves riverside park");
		ListView ways = (ListView) share.findViewById(R.id.content);
		// Six ways are listed with every channel enabled; with two channels disabled, the next
		// test expects four.
		assertEquals(6, ways.getAdapter().getCount());
		choose(share, R.string.share_email);
		Intent mail = AppHost.nextStarted(share);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Council approves riverside park", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body carries the story's full address /story/9001, while the text message below
		// uses the short /s/1 address.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(server.base() + "/story/9001"));

		ShareActivity again = shareStory("Storm closes coastal highway");
		choose(again, R.string.share_mms);
		Intent sms = AppHost.waitForStarted(again);
		// The sms_body must be the title, a spaced dash and the short address, in that order.
		assertEquals("Storm closes coastal highway - " + server.base() + "/s/1", sms.getStringExtra("sms_body"));
	}

	@Test
	public void shareListFollowsTheDisabledChannels() throws Exception {
		// Setting NO_TWITTER and NO_FACEBOOK to 1 before the share screen is built removes those
		// two rows, leaving 4 of the 6.
		com.handmark.mpp.data.Configuration.SetProperty("NO_TWITTER", "1");
		com.handmark.mpp.data.Configuration.SetProperty("NO_FACEBOOK", "1");
		ShareActivity share = shareStory("Council approves riverside park");
		assertEquals(4, ((ListView) share.findViewById(R.id.content)).getAdapter().getCount());
		assertTrue(!AppHost.shows(share, share.getString(R.string.share_twitter)));
	}

	@Test
	public void stockAndImageShareWithTheirOwnSubjectAndAddress() throws Exception {
		// Each category's row is waited for, because the items appear only after chooseCategory
		// returns.
		chooseCategory("Markets");
		AppHost.waitFor(() -> AppHost.row(list.getContentView(), "Apple Inc. (AAPL) 182.50 +1.25") >= 0);
		AppHost.click(list.getContentView(), "Apple Inc. (AAPL) 182.50 +1.25");
		ItemViewerActivity viewer = Robolectric.buildActivity(ItemViewerActivity.class, AppHost.nextStarted(list)).setup().get();
		AppHost.waitFor(() -> viewer.getCurrentView() instanceof StockView);
		viewer.getCurrentView().findViewById(R.id.stock_share).performClick();
		Intent stock = AppHost.nextStarted(viewer);
		// A stock share carries the quote line as StoryTitle and /quote/AAPL as StoryUrl instead
		// of a story address.
		assertEquals("Apple Inc. (AAPL) 182.50 +1.25", stock.getStringExtra("StoryTitle"));
		assertEquals(server.base() + "/quote/AAPL", stock.getStringExtra("StoryUrl"));

		chooseCategory("Photos");
		AppHost.waitFor(() -> AppHost.row(list.getContentView(), "Market day") >= 0);
		AppHost.click(list.getContentView(), "Market day");
		ImageViewerActivity images = Robolectric.buildActivity(ImageViewerActivity.class, AppHost.nextStarted(list)).setup().get();
		// The image viewer's share comes from its options menu, so the test selects R.id.share
		// directly with a RoboMenuItem.
		images.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent image = AppHost.nextStarted(images);
		assertEquals(ShareActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("Market day", image.getStringExtra("StoryTitle"));
	}

	@Test
	public void twitterAsksForSignInThenPosts() throws Exception {
		ShareActivity share = shareStory("Council approves riverside park");
		// Choosing the Twitter row starts a login first; the posting intent is read only after
		// signIn has returned the login result to the share.
		choose(share, R.string.share_twitter);
		signIn(share, "alice", "secret");
		Intent tweet = AppHost.waitForStarted(share);
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, tweet).setup().get();
		twitter.findViewById(R.id.send_btn).performClick();
		AppHost.waitFor(() -> twitter.isFinishing());
		assertEquals(twitter.getString(R.string.share_twitter_sent), ShadowToast.getTextOfLatestToast());
		// The recorded post joins channel, account, title and the short address, and the toast
		// confirms the send.
		assertEquals("twitter alice: Council approves riverside park " + server.base() + "/s/1", server.posts().get(0));
	}

	@Test
	public void wrongSharingPasswordShowsTheError() throws Exception {
		// Action 2 opens the login form directly. A refused password must put the error in
		// verify_text and leave twitter_user empty.
		Intent request = new Intent(list, LoginActivity.class).putExtra("action", 2);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login_btn).performClick();
		TextView error = (TextView) login.findViewById(R.id.verify_text);
		// The red colour marks when the answer has been shown, so it is waited for before the text
		// is read.
		AppHost.waitFor(() -> error.getCurrentTextColor() == Color.RED);
		assertEquals("Invalid Twitter user name or password", error.getText().toString());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(list).getString("twitter_user", ""));
	}

	@Test
	public void deliciousSavesTheStoryWithTagsAndNote() throws Exception {
		ShareActivity share = shareStory("Council approves riverside park");
		choose(share, R.string.share_delicious);
		signIn(share, "bob", "secret");
		Intent post = AppHost.waitForStarted(share);
		DeliciousActivity delicious = Robolectric.buildActivity(DeliciousActivity.class, post).setup().get();
		((EditText) delicious.findViewById(R.id.tag)).setText("parks");
		((EditText) delicious.findViewById(R.id.note)).setText("good news");
		delicious.findViewById(R.id.send_btn).performClick();
		AppHost.waitFor(() -> delicious.isFinishing());
		// The bookmark post appends the tag in brackets and then the note, after the story's full
		// address, unlike the short address in the Twitter post.
		assertEquals("delicious bob: Council approves riverside park " + server.base() + "/story/9001 [parks] good news", server.posts().get(0));
	}

	@Test
	public void facebookSignInThroughItsPagesThenPosts() throws Exception {
		ShareActivity share = shareStory("Council approves riverside park");
		choose(share, R.string.share_facebook);
		// Facebook has its own sign-in screen instead of LoginActivity, so this request is kept
		// here for returnResult.
		Intent request = AppHost.nextStarted(share);
		assertEquals(FBLoginActivity.class.getName(), request.getComponent().getClassName());
		FBLoginActivity fb = Robolectric.buildActivity(FBLoginActivity.class, request).setup().get();
		WebView page = (WebView) fb.findViewById(R.id.web_view);
		// The sign-in page is loaded after setup, so the test waits for a loaded URL before
		// fetching it.
		AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		// the user taps Allow on the page the stand-in serves
		String html;
		try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// Finds the address of the Allow link in the fetched HTML; the address is relative, so
		// server.base() is put in front of it.
		Matcher allow = Pattern.compile("href=\"([^\"]*)\">Allow").matcher(html);
		assertTrue(allow.find());
		String next = server.base() + allow.group(1);
		// Fetching the Allow address sends the user's request to the server, and onPageStarted
		// then hands that address to the activity's WebViewClient as if the page had moved there.
		new URL(next).openStream().close();
		shadowOf(page).getWebViewClient().onPageStarted(page, next, null);
		TextView status = (TextView) fb.findViewById(R.id.progress_text);
		// The action button is pressed only after progress_text reads fb_connect_success.
		AppHost.waitFor(() -> fb.getString(R.string.fb_connect_success).equals(status.getText().toString()));
		fb.findViewById(R.id.action_btn).performClick();
		AppHost.returnResult(fb, share, request);
		Intent post = AppHost.waitForStarted(share);
		FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, post).setup().get();
		facebook.findViewById(R.id.send_btn).performClick();
		AppHost.waitFor(() -> facebook.isFinishing());
		// Exactly one post must be recorded; the request log is the failure message, so a missing
		// or repeated post can be traced.
		assertEquals(server.requests().toString(), 1, server.posts().size());
		// The account in the post is the app's user preference, not a name typed in this test.
		assertEquals("facebook " + PreferenceManager.getDefaultSharedPreferences(list).getString("user", "")
				+ ": Council approves riverside park " + server.base() + "/story/9001", server.posts().get(0));

		// The edit_login menu item reopens the Facebook sign-in screen from the posting screen.
		facebook.onOptionsItemSelected(new RoboMenuItem(R.id.edit_login));
		assertEquals(FBLoginActivity.class.getName(), AppHost.nextStarted(facebook).getComponent().getClassName());
	}

	@Test
	public void signingOutFromSettingsClearsTheAccount() {
		// An account is stored under d_user and d_pw before LoginActivity opens with action 5,
		// which labels the button login_out. Pressing it must empty d_user and set RESULT_OK.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("d_user", "bob").putString("d_pw", "secret").commit();
		Intent request = new Intent(list, LoginActivity.class).putExtra("action", 5);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		TextView button = (TextView) login.findViewById(R.id.login_btn);
		assertEquals(login.getString(R.string.login_out), button.getText().toString());
		button.performClick();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(list).getString("d_user", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void aCallKeepsItsServletWhenAnotherIsMadeMeanwhile() {
		// An image request for /img/9001.png is created after the connect call is constructed and
		// before it runs. getFBUrl must still give the call's own /facebook/login address for the
		// app user.
		MppFacebook connect = new MppFacebook(null, 1, 0, null, null, null, null);
		new MppImage(null, server.base() + "/img/9001.png", 150, 150);
		connect.run();
		String user = PreferenceManager.getDefaultSharedPreferences(list).getString("user", "");
		assertEquals(server.base() + "/facebook/login?user=" + user, connect.getFBUrl());
	}

	@Test
	public void cancelledFacebookSignInDoesNotGoOnWithTheShare() throws Exception {
		ShareActivity share = shareStory("Council approves riverside park");
		choose(share, R.string.share_facebook);
		Intent request = AppHost.nextStarted(share);
		// The stored preferences are the failure message, so an unexpected first screen can be
		// traced to the account state.
		assertEquals(PreferenceManager.getDefaultSharedPreferences(list).getAll().toString(),
				FBLoginActivity.class.getName(), request.getComponent().getClassName());
		FBLoginActivity fb = Robolectric.buildActivity(FBLoginActivity.class, request).setup().get();
		WebView page = (WebView) fb.findViewById(R.id.web_view);
		AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		// the user taps Cancel on the sign-in page, then the Cancel button
		shadowOf(page).getWebViewClient().onPageStarted(page, server.base() + "/facebook/cancel", null);
		// Although the screen ends with RESULT_OK, handing its result back must not start a
		// posting screen; settle lets pending work run before nextStarted is checked for null.
		fb.findViewById(R.id.action_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		AppHost.returnResult(fb, share, request);
		AppHost.settle();
		assertEquals(null, AppHost.nextStarted(share));
	}

	@Test
	public void shareTheAppFromTheMenu() throws Exception {
		// Sharing the app uses the same ShareActivity with the share_app label. Its mail has the
		// share_this_app_email_subj subject and a body starting with "Get the app".
		shadowOf(list).clickMenuItem(R.id.share_app);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, AppHost.nextStarted(list)).setup().get();
		assertTrue(AppHost.shows(share, share.getString(R.string.share_app)));
		choose(share, R.string.share_email);
		Intent mail = AppHost.nextStarted(share);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(share.getString(R.string.share_this_app_email_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Get the app"));
	}
}
