/*
 * Shows a web page inside the app's base activity layout, loading the URL from the WebViewUrl
 * extra. Its WebViewClient keeps navigation in the WebView and ties the base activity's progress
 * indicator to page start and finish.
 */
package com.handmark.mpp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.mpp.Fierce.R;

public class SimpleWebActivity extends BaseActivity {
	private static final String WEBVIEWURL = "WebViewUrl";
	private final static String DIALOGTITLEID = "DialogTitleId";
	
	public SimpleWebActivity() {
		setActivityLayoutId(R.layout.webview_activity);	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// A title id of 0 means none was passed, so the app name is shown instead.
		int titleid = getIntent().getIntExtra(DIALOGTITLEID, 0);
		if (titleid != 0) {
			setTitleText(titleid);
		}
		else {
			setTitleText(R.string.app_name);
		}

		String url = getIntent().getStringExtra(WEBVIEWURL);
		WebView web = (WebView) findViewById(R.id.web_view);
		web.setWebViewClient(mHandleWebClick);
		web.loadUrl(url);		
	}


	WebViewClient mHandleWebClick = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false; //let webview handle URLs
		};
		public void onPageFinished(WebView view, String url) {
			hideProgress();
			super.onPageFinished(view, url);
		};
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
			super.onPageStarted(view, url, favicon);
		}
	};
	
}
