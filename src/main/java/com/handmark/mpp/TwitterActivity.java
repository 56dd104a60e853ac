/*
 * Lets the user edit and post a tweet prefilled with the title and URL from EXTRA_TITLE and
 * EXTRA_TEXT. A text watcher keeps a remaining-character count and disables the send button past
 * 140 characters. Sending runs MppTwitter on a background thread, which reports back through the
 * ISupportProgress callbacks. Those callbacks post their toasts and finish through runOnUiThread.
 * A success closes the screen, while an error shows the response text and keeps the draft. The
 * options menu opens LoginActivity for the Twitter account.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;
import com.handmark.mpp.server.SuperCallConstants;

public class TwitterActivity extends Activity implements ISupportProgress {
	/**
	 * The input filter allows 400 characters, more than the 140 that can be sent. A long draft can
	 * therefore be typed and then trimmed while the send button stays disabled.
	 */
	private static final int MAX_TWEET_INPUT_LENGTH = 400;
	private final static int MAX_TWEET_LENGTH = 140;
	private EditText mTweet;
	private String mTitle;
	private String mUrl;
	private Button mSendUpdate;
	private TextView mRemainText;

	View.OnClickListener sendTweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendTweet();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter);

		mTweet = (EditText) findViewById(R.id.message);
		mTweet.addTextChangedListener(mTextWatcher);
		mTweet.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				MAX_TWEET_INPUT_LENGTH) });

		mRemainText = (TextView) findViewById(R.id.count);

		mSendUpdate = (Button) findViewById(R.id.send_btn);
		mSendUpdate.setOnClickListener(sendTweetListener);

		mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		// setText also refreshes the counter, so the send button state is right as soon as the
		// screen opens.
		this.setText(mTitle + " " + mUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sharelogin_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit_login:
			Intent intent = new Intent(this, LoginActivity.class);
			// Sends the same "action" extra that ShareActivity passes to LoginActivity for the
			// Twitter target.
			intent.putExtra("action", ShareActivity.ShareItem.TwitterAction);
			this.startActivityForResult(intent, 1);
			break;
		}

		// The superclass is called for every item, including the handled one.
		return super.onOptionsItemSelected(item);
	}

	public void setText(String text) {
		mTweet.setText(text);
		updateCharsRemain();
	}

	protected void sendTweet() {
		// The URL is passed alongside the edited text, so MppTwitter receives it even if the user
		// deleted it from the message.
		MppTwitter ps = new MppTwitter(this, false, mTweet.getText().toString(), mUrl);
		Thread thread = new Thread(ps);
        thread.start();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			updateCharsRemain();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	public void updateCharsRemain() {
		// Sending is enabled while remain is 0 or more. For example, exactly 140 characters gives
		// 0 and can be sent, while 141 gives -1 and disables it.
		int remain = MAX_TWEET_LENGTH - mTweet.length();
		mRemainText.setText("" + remain);
		if (remain >= 0) {
			mRemainText.setTextColor(Color.DKGRAY);
			mSendUpdate.setEnabled(true);
		} else {
			mRemainText.setTextColor(Color.RED);
			mSendUpdate.setEnabled(false);
		}
	}

	/**
	 * Pass-through helpers that read or configure the message field directly.
	 */
	public String getText() {
		return mTweet.getText().toString();
	}

	public void setEnabled(boolean b) {
		mTweet.setEnabled(b);
	}

	public void setOnKeyListener(View.OnKeyListener listener) {
		mTweet.setOnKeyListener(listener);
	}

	public void requestFocus() {
		mTweet.requestFocus();
	}

	@Override
	public void onCommandCompleted(MppServerBase pworker) {
	}

	@Override
	public void onDownloadProgress(int progress) {
	}

	@Override
	public void onFinishedProgress(MppServerBase ps,
			int completionCode) {
		
		int id = ps.getCallId();
		switch (id){
		// Only the MppTwitter call is handled. Results with other ids are ignored.
		case SuperCallConstants.MppTwitter :{
			// Response and error flag are read on the callback's thread and captured as finals for
			// the posted runnables.
			final String response = ((MppTwitter)ps).getResponeString(); 
			final Boolean isError = ((MppTwitter)ps).isResponeError();
			if( isError) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TwitterActivity.this,
								response,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TwitterActivity.this,
								TwitterActivity.this.getResources().getText(R.string.share_twitter_sent),
								Toast.LENGTH_SHORT).show();
						// Only a successful send closes the screen, so after an error the draft
						// remains for another try.
						finish();
					}
				});
			}
		
			break;
		}
		}

	}

	@Override
	public void onParsingProgress(int progress) {
		
	}

	@Override
	public void onResetProgress() {
	}

	@Override
	public void onStartProgress(MppServerBase pworker) {
		// Shows a short "sending" notice when MppTwitter reports that it has started.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(TwitterActivity.this,
						TwitterActivity.this.getResources().getText(R.string.share_twitter_sending),
						Toast.LENGTH_SHORT).show();
			}
		});
		
	}
}
