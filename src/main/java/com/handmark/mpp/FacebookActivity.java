/*
 * Posts a story link to Facebook. The URL, title and thumbnail come from the intent extras
 * EXTRA_TEXT, EXTRA_TITLE and "EXTRA_THUMB", and the send button runs an MppFacebook call on a new
 * thread with this activity as listener. onStartProgress and onFinishedProgress post toasts to the
 * UI thread. A successful MppFBOOK result closes the screen. An error shows the server's response
 * text and leaves the screen open, so the user can resend or use the options menu to open
 * FBLoginActivity.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.server.MppFacebook;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

public class FacebookActivity extends Activity implements ISupportProgress {
	
	private static final String TAG = "mpp:Facebook";  
	
	private TextView mTitle;
	private TextView mUrlView;
	private Button mSendUpdate;
	private String mUrl;
	private String mStoryTitle;
	private String mStoryThumb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		setContentView(R.layout.facebook);
		mTitle = ((TextView) findViewById(R.id.story_title));
		mUrlView = ((TextView) findViewById(R.id.story_url));
		mSendUpdate = ((Button) findViewById(R.id.send_btn));
		mSendUpdate.setOnClickListener(sendListener);
		mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		mStoryThumb = getIntent().getStringExtra("EXTRA_THUMB");
		mTitle.setText(mStoryTitle);
		mUrlView.setText(mUrl);
	}
	
	OnClickListener sendListener = new OnClickListener(){
		public void onClick(View arg0) {
			updateStatus();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sharelogin_options_menu, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the Facebook sign-in with action 3 and request code 1, then still falls through
            // to super.
            case R.id.edit_login:
            	Intent intent = new Intent(this, FBLoginActivity.class);
    			intent.putExtra("action", ShareActivity.ShareItem.FaceBookAction);
    			startActivityForResult(intent, 1);
               break;
        }
        return super.onOptionsItemSelected(item);
    }

	
	protected void updateStatus() {

		// Each tap starts its own thread and call; nothing here stops a second tap while one is
		// still running.
		MppFacebook ps = new MppFacebook(FacebookActivity.this, 0, 0, null, mUrl, mStoryTitle,mStoryThumb);
		new Thread(ps).start();

	}

	public void onCommandCompleted(MppServerBase server) {
	}

	public void onDownloadProgress(int arg0) {
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		int id = ps.getCallId();
		switch(id) {
		// share request finished
		case SuperCallConstants.MppFBOOK:
			final String response = ((MppFacebook)ps).getResponeString();
			// On error the raw response string is what the user sees in the long toast.
			Boolean isError = ((MppFacebook)ps).isResponeError();
			if (isError) {
				runOnUiThread(new Runnable() { public void run() { 
					Toast.makeText(FacebookActivity.this, response, Toast.LENGTH_LONG).show();
				}});			
			} else {
				runOnUiThread(new Runnable() { public void run() { 
					Toast.makeText(FacebookActivity.this, getResources().getText(R.string.share_facebook_sent), Toast.LENGTH_SHORT).show();
					FacebookActivity.this.finish();
				}});	
			}			
			break;
		}

	}

	public void onParsingProgress(int arg0) {
	}

	public void onResetProgress() {
	}

	/**
	 * Fires when the request starts, so the "sending" toast shows before any result.
	 */
	public void onStartProgress(MppServerBase arg0) {
		runOnUiThread(new Runnable() { public void run() { 
			Toast.makeText(FacebookActivity.this, getResources().getText(R.string.share_facebook_sending), Toast.LENGTH_SHORT).show();
		}});
	}
	
}
