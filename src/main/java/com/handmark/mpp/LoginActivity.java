/*
 * Signs the user in or out of the share service chosen by the "action" code, prefilling the stored
 * user name and password. With a stored user name the button signs out, clearing the credentials
 * and finishing with RESULT_OK. Otherwise it starts a server call on a new thread. The call
 * reports back through the ISupportProgress callbacks, which post runnables to the UI thread.
 * Those runnables show progress, store the credentials and finish on success, or show the response
 * text in red on failure.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.server.MppDelicious;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;
import com.handmark.mpp.server.SuperCallConstants;

public class LoginActivity extends Activity implements ISupportProgress {

	private static final String TAG = "mpp:ShareLogin";

	EditText username;
	EditText password;
	LinearLayout mProgress;
	/**
	 * Share action code. Zero means unset, so the intent extra is read only when saved state did
	 * not supply a non-zero value.
	 */
	int mAction = 0;
	protected boolean mAccountExist = false;
	AppSettings mSettings = null;

	protected String mResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_login);

		mProgress = (LinearLayout) findViewById(R.id.verify);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);

		if (savedInstanceState != null) {
			mAction = savedInstanceState.getInt("action");
		}
		if (mAction == 0)
			mAction = this.getIntent().getIntExtra("action", 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Button signIn = (Button) findViewById(R.id.login_btn);
		mSettings = AppSettings.getInstance(getApplicationContext());
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		switch (mAction) {
		case ShareActivity.ShareItem.TwitterAction:
			iconView.setImageResource(R.drawable.twitter);
			username.setText(mSettings.getTwitterUser());
			password.setText(mSettings.getTwitterPassword());
			break;
		case ShareActivity.ShareItem.DAction:
			iconView.setImageResource(R.drawable.delicious);
			username.setText(mSettings.getDUser());
			password.setText(mSettings.getDPassword());
			break;
		}

		// The mode depends on the prefilled user name, so a saved account shows sign-out and an
		// empty one shows sign-in.
		if (!username.getText().toString().equals("")) {
			signIn.setText(R.string.login_out);
			signIn.setOnClickListener(signOutListener);
		} else
			signIn.setOnClickListener(signInListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("action", mAction);

		super.onSaveInstanceState(outState);
	}

	View.OnClickListener signInListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			signIn();
		}

	};

	View.OnClickListener signOutListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			// reset user name, even if it was wrong before using another account
			switch (mAction) {
			case ShareActivity.ShareItem.TwitterAction:
				mSettings.setTwitterUser("");
				mSettings.setTwitterPassword("");
				break;
			case ShareActivity.ShareItem.DAction:
				mSettings.setDUser("");
				mSettings.setDPassword("");
				break;
			}

			Intent data = new Intent();
			setResult(RESULT_OK, data);
			data.putExtra("action", mAction);
			finish();
		}

	};

	private void signIn() {

		MppServerBase ps;

		switch (mAction) {
		case ShareActivity.ShareItem.TwitterAction:
			ps = new MppTwitter(this, true, getUserName(), getPassword());
			new Thread(ps).start();
			break;

		// FaceBookAction goes through the same MppDelicious call as DAction.
		case ShareActivity.ShareItem.FaceBookAction:
		case ShareActivity.ShareItem.DAction:
			ps = new MppDelicious(this, getUserName(), getPassword());
			new Thread(ps).start();
			break;
		}
	}

	private String getUserName() {
		return username.getText().toString();
	}

	private String getPassword() {
		return password.getText().toString();
	}

	/**
	 * Runs on the UI thread. It stores the credentials typed in the fields, then returns the
	 * action code to the caller with RESULT_OK.
	 */
	private final Runnable mLoginSuccess = new Runnable() {
		public void run() {
			Intent data = new Intent();
			setResult(RESULT_OK, data);

			switch (mAction) {
			case ShareActivity.ShareItem.TwitterAction:
				mSettings.setTwitterUser(username.getText().toString());
				mSettings.setTwitterPassword(password.getText().toString());
				break;
			case ShareActivity.ShareItem.DAction:
				mSettings.setDUser(username.getText().toString());
				mSettings.setDPassword(password.getText().toString());
			}

			data.putExtra("action", mAction);
			finish();
		}
	};

	/**
	 * Hides the spinner but leaves the verify area visible, turning its text into the server's
	 * response shown in red.
	 */
	private final Runnable mLoginFailed = new Runnable() {
		public void run() {
			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(ProgressBar.GONE);

			TextView error = (TextView) findViewById(R.id.verify_text);
			error.setText(mResponse);
			error.setTextColor(Color.RED);
		}
	};

	public void onCommandCompleted(MppServerBase ps) {

	}

	public void onDownloadProgress(int progress) {

	}

	/**
	 * Called from the server call's thread. It picks the response text and error flag by call id.
	 * An unknown id leaves isError false, so the success path runs.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode) {

		boolean isError = false;

		int id = ps.getCallId();
		switch (id) {
		case SuperCallConstants.MppTwitter:
			isError = ((MppTwitter) ps).isResponeError();
			mResponse = ((MppTwitter) ps).getResponeString();
			break;

		case SuperCallConstants.MppDelicious:
			mResponse = ((MppDelicious) ps).getResponeString();
			isError = ((MppDelicious) ps).isResponeError();
			break;

		default:
			break;
		}
		if (isError) 
			runOnUiThread(mLoginFailed);
		else
			runOnUiThread(mLoginSuccess);
	}

	public void onParsingProgress(int progress) {

	}

	public void onResetProgress() {

	}

	/**
	 * Progress starts on the worker thread, so the view changes are posted to the UI thread.
	 */
	public void onStartProgress(MppServerBase ps) {
		runOnUiThread(ShowProgress);
	}

	public Runnable ShowProgress = new Runnable() {
		public void run() {
			mProgress.setVisibility(LinearLayout.VISIBLE);
			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(ProgressBar.VISIBLE);

			TextView error = (TextView) findViewById(R.id.verify_text);
			error.setText(R.string.login_verify_progress);
			error.setTextColor(Color.LTGRAY);
		}
	};
}
