/*
 * Shows a story's HTML, fetched by MppContent on a background thread, for the WebViewUrl and Label
 * extras. A "Loading..." placeholder stays on screen until onFinishedProgress hands back the story
 * HTML. That HTML is then loaded on the UI thread. Of the ISupportProgress callbacks only
 * onFinishedProgress does anything. The WebViewClient ties the base progress indicator to loads of
 * the story and of any links followed from it.
 */
package com.handmark.mpp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.server.MppServerBase;

public class StoryWebActivity extends BaseActivity implements ISupportProgress {
	private static final String WEBVIEWURL = "WebViewUrl";
	private static final String TITLE = "Label";
	WebView web;
	/**
	 * Both the placeholder and the story are loaded as HTML in UTF-8.
	 */
	final String mimeType = "text/html";
    final String encoding = "utf-8";
	
	public StoryWebActivity() {
		setActivityLayoutId(R.layout.webview_activity);	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		
		String url = getIntent().getStringExtra(WEBVIEWURL);
		String title = getIntent().getStringExtra(TITLE);
		// A missing Label extra becomes an empty string before it is passed to MppContent.
		if (title == null){
			title = "";
		}

		web = (WebView) findViewById(R.id.web_view);
		web.loadData("Loading...", mimeType, encoding);
		MppContent ps = new MppContent(this, url, title);
		if (ps != null) {
			Thread thread = new Thread(ps);
			thread.start();
		}
		
	}

	WebViewClient mHandleWebClick = new WebViewClient() {
		// Links tapped in the story open inside this same WebView.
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

	@Override
	public void onCommandCompleted(MppServerBase pworker) {

	}

	@Override
	public void onDownloadProgress(int progress) {

	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		
	  final String data = ((MppContent)ps).getStoryHtml();
	  // The client is attached only here, so loading the placeholder never starts or stops the
	  // progress indicator. The WebView is touched on the UI thread.
	  runOnUiThread(new Runnable() {
		public void run() {
		  web.setWebViewClient(mHandleWebClick);
		  web.loadDataWithBaseURL(null, data, mimeType, encoding, null);
		}
	  });
	}

	@Override
	public void onParsingProgress(int progress) {

	}

	@Override
	public void onResetProgress() {

	}

	@Override
	public void onStartProgress(MppServerBase pworker) {

	}
	
}
