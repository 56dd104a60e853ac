/*
 * Shows the help page from the "help_url" configuration property in a WebView inside the
 * BaseActivity layout. The title comes from the "DialogTitleId" extra, or the app name if that
 * extra is absent. Progress is shown from each page start to its finish. The FAQ button opens
 * "help_faq_url" through an ACTION_VIEW intent, handled outside this screen.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Configuration;

public class HelpActivity extends BaseActivity {
    private static final String DIALOGTITLEID = "DialogTitleId";

    /**
     * The layout id is set in the constructor so it is already in place when onCreate runs.
     */
    public HelpActivity() {
        super();
        setActivityLayoutId(R.layout.help);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 means the caller passed no title resource.
        int idResult = getIntent().getIntExtra(DIALOGTITLEID, 0);
        if (idResult != 0) {
            setTitleText(idResult);
        } else {
            setTitleText(R.string.app_name);
        }
        String url = Configuration.getProperty("help_url");
        WebView web = (WebView) findViewById(R.id.web_view);
        web.setWebViewClient(mHandleWebClick);
        web.loadUrl(url);
        Button faqButton = (Button) findViewById(R.id.faqs_btn);
        faqButton.setOnClickListener(mOnClickFAQS);
    }

    OnClickListener mOnClickFAQS = new OnClickListener() {
        public void onClick(View arg0) {
            showAFQS();
        }
    };

    WebViewClient mHandleWebClick = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Paired with onPageStarted, so each page load shows progress and then hides it.
            hideProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgress();
            super.onPageStarted(view, url, favicon);
        }
    };

    private void showAFQS() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri url = Uri.parse(Configuration.getProperty("help_faq_url"));
        intent.setData(url);
        startActivity(intent);
    }

}
