/*
 * Signs the user in to Facebook in an embedded WebView and stores the session string it gets back
 * in AppSettings. onStart checks for a stored session. With none, startFBConnect runs an
 * MppFacebook call on a new thread. Otherwise the screen shows the connected state and a
 * disconnect button. Results come back through onFinishedProgress: a URL is loaded in the WebView
 * by FbConnect, and a later navigation to "/facebook/perms" starts a second call whose response is
 * saved if it holds "session_key". Every UI change made from these callbacks is posted with
 * runOnUiThread, and the "action" value is kept across recreation.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.server.MppFacebook;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

public class FBLoginActivity extends Activity implements ISupportProgress {
	private static final String TAG = "mpp:FaceBookLogin";
	LinearLayout progressLayout;
	LinearLayout actionLayout;
	ProgressBar progressBar;
	TextView progressText;
	/**
	 * 0 means no action has been set yet; onCreate fills it from saved state first, then from the
	 * intent extra.
	 */
	int mAction = 0;
	WebView fbView;
	protected boolean mAccountExist = false;
	/**
	 * Written in onFinishedProgress and read later by the Runnables posted from it (mShowResult,
	 * mLoginFailed).
	 */
	protected String mResponse;
	AppSettings mSettings = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		setContentView(R.layout.fb_login);
		// The cookie sync manager is used by the connect and sign-out steps below.
		CookieSyncManager.createInstance(this);
		
		this.fbView = (WebView)findViewById(R.id.web_view);
				
		progressLayout = (LinearLayout)findViewById(R.id.progress_layout);
		actionLayout = (LinearLayout)findViewById(R.id.action_layout);
		progressText = (TextView)findViewById(R.id.progress_text);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
				
		// Saved state wins over the intent, so a recreated activity keeps the action it had; the
		// intent is read only while the value is still 0.
		if(savedInstanceState!=null) { 
			mAction = savedInstanceState.getInt("action");
		}
		if(mAction==0) {
			mAction = getIntent().getIntExtra("action",0);
		}

		Button okBtn = (Button) findViewById(R.id.action_btn);
		
		// At first the button just finishes with RESULT_OK through mLoginSuccess; onStart,
		// mLoginFailed and the cancel path rebind it to signOutListener.
		okBtn.setOnClickListener(actionOnListener);
		
	}
	@Override
	protected void onStart() {		
		super.onStart();
		mSettings = AppSettings.getInstance(getApplicationContext());
		// An empty stored session means not signed in; because this runs in onStart, the connect
		// flow starts again each time the screen becomes visible without a session.
		if (mSettings.getFBSession().equals("")) {
			startFBConnect();
		} else {
			progressLayout.setVisibility(View.VISIBLE);							
			actionLayout.setVisibility(View.VISIBLE);	
			progressBar.setVisibility(View.GONE);
			progressText.setText(R.string.fb_connect_success);
			Button okBtn = (Button) findViewById(R.id.action_btn);
			okBtn.setText(R.string.fb_diconnect);
			okBtn.setOnClickListener(signOutListener);
		}
	}	

	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("action", mAction);
		super.onSaveInstanceState(outState);
	}

	
	OnClickListener actionOnListener = new OnClickListener(){
		public void onClick(View arg0) {
			mLoginSuccess.run();
		}
	};
	
	/**
	 * Also serves as the cancel button after a failure. It wipes the stored session, WebView form
	 * data, cache and every cookie, then syncs so the cookie removal is written out before
	 * finishing.
	 */
	OnClickListener signOutListener = new OnClickListener(){
		public void onClick(View arg0) {
			mSettings.setFBSession("");
			CookieManager manager = CookieManager.getInstance();
			fbView.clearFormData();
			fbView.clearCache(true);			
			manager.removeAllCookie();	
			CookieSyncManager.getInstance().sync();
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			intent.putExtra("action", mAction);		
			finish();
		}
	};
	
	private void startFBConnect() {
		progressLayout.setVisibility(View.VISIBLE);
		actionLayout.setVisibility(View.GONE);
		fbView.setVisibility(View.GONE);
		// This activity is passed in as the progress listener, so the call's results come back
		// through onFinishedProgress.
		MppFacebook ps = new MppFacebook(FBLoginActivity.this, 1, 0, null, null, null, null);
		new Thread(ps).start();
	}

	/**
	 * The session is stored only on this path, after the response was seen to contain
	 * "session_key"; the button keeps actionOnListener, so tapping it closes the screen.
	 */
	private final Runnable mShowResult = new Runnable() {
		public void run() {
			progressLayout.setVisibility(View.VISIBLE);							
			actionLayout.setVisibility(View.VISIBLE);	
			progressBar.setVisibility(View.GONE);
			progressText.setText(R.string.fb_connect_success);
			mSettings.setFBSession(mResponse);
		}
	};

	private final Runnable mLoginSuccess = new Runnable() {
		public void run() {
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			intent.putExtra("action", mAction);		
			finish();
		}
	};
	
	private final Runnable mLoginFailed = new Runnable() {
		public void run() {
			progressBar.setVisibility(View.GONE);
			progressText.setText("mResponse");
			progressText.setText(mResponse);
			progressText.setTextColor(Color.RED);
			actionLayout.setVisibility(View.VISIBLE);
			Button okBtn = (Button) findViewById(R.id.action_btn);
			okBtn.setText(R.string.cancel);
			okBtn.setOnClickListener(signOutListener);
		}
	};
	
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		int id = ps.getCallId();
		boolean isError = ((MppFacebook)ps).isResponeError();
		// The call id tells the two server calls of the flow apart.
		switch(id) {
		// connect URL received
		case SuperCallConstants.MppFBPerms :
			String url = ((MppFacebook)ps).getFBUrl();
			if (url!= null && !url.equals("")) {
				runOnUiThread(new FbConnect(url));
			} else {
				runOnUiThread(mLoginFailed);
			}
			break;
		// session response received
		case SuperCallConstants.MppFBKey :
			mResponse = ((MppFacebook)ps).getResponeString();
			// A response without "session_key" counts as a failure and its text is shown in red by
			// mLoginFailed.
			if (mResponse.contains("session_key")) {
				runOnUiThread(mShowResult);
			} else {
				runOnUiThread(mLoginFailed);
			}
			break;
		}
		// Checked separately from the switch, so mLoginFailed is queued after anything posted
		// above and its changes are applied last.
		if(isError) {
			runOnUiThread(mLoginFailed);
		}

	}

	public void onCommandCompleted(MppServerBase server) {	
	}

	public void onDownloadProgress(int arg0) {
	}

	public void onParsingProgress(int arg0) {	
	}

	public void onResetProgress() {
	}

	public void onStartProgress(MppServerBase server) {
	}

	WebViewClient mHandleWebClick = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {	
			// The spinner is hidden only once a facebook.com page has loaded.
			if (url.contains("facebook.com")) {			
					progressLayout.setVisibility(View.GONE);
					fbView.clearFormData();
			}
			fbView.setSelected(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Any URL containing "/facebook/perms" ends the web step: the WebView is hidden and a
			// second MppFacebook call fetches the session, with results coming back to
			// onFinishedProgress.
			if (url.contains("/facebook/perms")) {	
				progressLayout.setVisibility(View.VISIBLE);
				fbView.setVisibility(View.GONE);
				MppFacebook ps = new MppFacebook(FBLoginActivity.this, 0, 1, null, null, null, null);
				new Thread(ps).start();
			} else if (url.contains("/facebook/cancel")) {
				progressLayout.setVisibility(View.VISIBLE);
				fbView.setVisibility(View.GONE);
				actionLayout.setVisibility(View.VISIBLE);	
				progressBar.setVisibility(View.GONE);
				progressText.setTextColor(Color.RED);
				Button okBtn = (Button) findViewById(R.id.action_btn);
				okBtn.setText(R.string.cancel);
				okBtn.setOnClickListener(signOutListener);
				progressText.setText("FBConnect was canceled");

			}								
			super.onPageStarted(view, url, favicon);
		}
	};

	/**
	 * Runs on the UI thread. It readies the WebView for a fresh sign-in and loads the given URL
	 * with mHandleWebClick watching the navigation.
	 */
	private class FbConnect implements Runnable {
		String mUrl;
		public FbConnect(String Url) {
			mUrl = Url;
		}
		public void run() {
			fbView.setVisibility(View.VISIBLE);
			fbView.clearFormData();
			fbView.clearCache(true);

			WebSettings settings = fbView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSaveFormData(false);
			settings.setSavePassword(false);

			CookieManager manager = CookieManager.getInstance();
			// Old cookies are removed and synced before cookies are accepted, so an earlier login
			// can't carry into this one.
			manager.removeAllCookie();			
			CookieSyncManager.getInstance().sync();
			manager.setAcceptCookie(true);

			fbView.setWebViewClient(mHandleWebClick);	
			fbView.requestFocus(View.FOCUS_DOWN);			
			fbView.loadUrl(mUrl);
		}
	};
}
