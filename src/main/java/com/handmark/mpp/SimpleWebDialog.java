/*
 * Shows a web page in a dialog-style activity with no window title bar, loading the URL from the
 * WebViewUrl extra. The header text is replaced only when a nonzero DialogTitleId string resource
 * is passed. Otherwise the layout's own text stays.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;

public class SimpleWebDialog extends Activity {
	private final static String WEBVIEWURL = "WebViewUrl";
	private final static String DIALOGTITLEID = "DialogTitleId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Intent intent = getIntent();

		super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_dialog);

		int titleid = intent.getIntExtra(DIALOGTITLEID, 0);
		if (titleid != 0) {
			TextView title = (TextView) findViewById(R.id.dialog_title);
			title.setText(titleid);
		}

		String url = getIntent().getStringExtra(WEBVIEWURL);
		WebView web = (WebView) findViewById(R.id.web_view);
		web.setWebViewClient(mHandleWebClick);
		web.loadUrl(url);
	}



	WebViewClient mHandleWebClick = new WebViewClient() {
		// Returning false lets the WebView load every tapped link itself instead of handing it to
		// another app.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false; //let webview handle URLs
		};
	};
}
