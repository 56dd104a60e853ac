/*
 * Shows a login form, checks the entered credentials against the server on a worker thread, and
 * returns the outcome to the calling activity as its result. onStart binds views and listeners,
 * fills in stored credentials unless the stored user is "trial", and shows the lost-password and
 * trial links only when the configuration enables them. The login button hands this activity to an
 * MppAuth command and shows a modal progress dialog. onFinishedProgress later dismisses that
 * dialog, stores or clears the token, and posts a success or error dialog to the UI thread.
 * Closing the success dialog or choosing trial finishes with RESULT_OK, while cancel finishes with
 * RESULT_CANCELED.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.server.MppAuth;
import com.handmark.mpp.server.MppServerBase;

public class AuthActivity extends Activity implements ISupportProgress {
	private static final String TAG = "hmark:AuthActivity";
	private ProgressDialog mProgressDialog;
	
	EditText mUserName;
	EditText mPassword;
	Button mLogin;
	Button mCancel;
	View mForgotPassword;
	View mSubscribe;
	View mTry;
	/**
	 * Id of the dialog to show after a login reply, either DIALOG_OK or DIALOG_ERROR; it is -1
	 * before any reply has been handled.
	 */
	int mResult = -1;
	/**
	 * Error text from the last MppAuth reply; it is null on success and becomes the message of the
	 * error dialog.
	 */
	String mError;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; mResult holds one of them.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_OK = 1;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auth_layout);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Views are looked up in onStart rather than onCreate, so they and their listeners are
		// bound again each time the activity becomes visible.
		mUserName = (EditText)findViewById(R.id.username);
		mPassword = (EditText)findViewById(R.id.password);
		mForgotPassword = findViewById(R.id.password_layout);
		mSubscribe = findViewById(R.id.subscribe_layout);
		mTry = findViewById(R.id.try_layout);
		mLogin = (Button)findViewById(R.id.btn_done);
		mCancel = (Button)findViewById(R.id.btn_cancel);

		mCancel.setOnClickListener(cancelListener);
		mLogin.setOnClickListener(loginListener);
		mSubscribe.setOnClickListener(subscribeListener);
		
		// A stored user of "trial" is what tryFirstListener writes, so its empty password is kept
		// out of the form.
		if(!AppSettings.getInstance(this).getAuthUser().equals("trial"))
		{
			mUserName.setText(AppSettings.getInstance(this).getAuthUser());
			mPassword.setText(AppSettings.getInstance(this).getAuthPassword());
		}
		
		if(Configuration.userRegistrationEnableLostPassword())
		{
			mForgotPassword.setVisibility(View.VISIBLE);
			mForgotPassword.setOnClickListener(forgotPasswordListener);
		}
		else	
			mForgotPassword.setVisibility(View.GONE);
		
		if(Configuration.userRegistrationEnableTrials())
		{
			mTry.setVisibility(View.VISIBLE);
			mTry.setOnClickListener(tryFirstListener);
		}
		else	
			mTry.setVisibility(View.GONE);
	}

	View.OnClickListener loginListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String userName = mUserName.getText().toString();
			String password = mPassword.getText().toString();
			// If either field is empty, nothing happens: no request starts and no dialog appears.
			if(userName.length() > 0 && password.length() > 0)
			{
				MppAuth ps = new MppAuth(AuthActivity.this, userName, password);
				// The request runs off the UI thread, and its reply arrives through
				// onFinishedProgress, which dismisses the progress dialog shown here.
				new Thread(ps).start();
				showProgressDialog();
			}
		}
	};

	View.OnClickListener cancelListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// An empty intent still goes with the result, so the caller receives RESULT_CANCELED
			// with non-null data.
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	View.OnClickListener forgotPasswordListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse(Configuration.userRegistrationLostPasswordURL());
			intent.setData(data);
			startActivity(intent);			
		}
	};
	
	View.OnClickListener tryFirstListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Go to main page work like Guest
			AppSettings.getInstance(getApplicationContext()).setAuthUser("trial");
			AppSettings.getInstance(getApplicationContext()).setAuthPassword("");
			Intent intent = new Intent();
			// Trial returns RESULT_OK just like a successful login, but with the "trial" user and
			// an empty password stored.
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	View.OnClickListener subscribeListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse(Configuration.userRegistrationSubscribeURL());
			intent.setData(data);
			startActivity(intent);			
		}
	};

	public ProgressDialog showProgressDialog() {
		// The dialog is built once and reused for later attempts. It cannot be cancelled, so the
		// user waits until the reply dismisses it.
		if (mProgressDialog == null) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.auth_login_title);
			progressDialog.setMessage(getResources().getString(R.string.auth_login_msg));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			mProgressDialog = progressDialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// mProgressDialog wasn't attached to view...
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An id other than the two constants returns null.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_OK:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.auth_login_success_title)
			.setMessage(getResources().getString(R.string.auth_login_success))
			.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			}).create();
			break;
		case DIALOG_ERROR:
			builder = new AlertDialog.Builder(this);
			// The message is read from mError when the dialog is built. onFinishedProgress removes
			// the dialog before showing it, so each failure builds a new dialog with the current
			// error.
			dialog = builder
			.setTitle(R.string.auth_login_fail_title)
			.setMessage(mError)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
			break;
		}
		return dialog;
	}
	
	/* (non-Javadoc)
	 * @see com.handmark.mpp.common.ISupportProgress#onStartProgress(com.handmark.mpp.server.MppServerBase)
	 */
	public void onStartProgress(MppServerBase item) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.handmark.mpp.common.ISupportProgress#onParsingProgress(int)
	 */
	public void onParsingProgress(int percent) {
		
	}

	/* (non-Javadoc)
	 * @see com.handmark.mpp.common.ISupportProgress#onDownloadProgress(int)
	 */
	public void onDownloadProgress(int percent) {
		
	}

	/* (non-Javadoc)
	 * @see com.handmark.mpp.common.ISupportProgress#onFinishedProgress(com.handmark.mpp.server.MppServerBase, int)
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		// Only call id 322 updates mError, mResult and the stored settings; any other id leaves
		// them as they were.
		int id = ps.getCallId();

		switch(id)
		{
		case 322:
			dismissProgressDialog();
			mError = ((MppAuth)ps).getError();
			// Only a 200 reply without an error is a successful login.
			if(completionCode == 200 && mError == null)					
			{
				AppSettings.getInstance(this).setAuthUser(mUserName.getText().toString());
				AppSettings.getInstance(this).setAuthPassword(mPassword.getText().toString());
				AppSettings.getInstance(this).setAuthToken(((MppAuth)ps).getToken());
				AppSettings.getInstance(this).setAuthWL("1");
				mResult = DIALOG_OK;
			}
			else
			{
				AppSettings.getInstance(this).setAuthToken("");
				AppSettings.getInstance(this).setAuthWL("0");
				mResult = DIALOG_ERROR;
			}
			break;
		}
		// This callback may run on the worker thread, so dialog work is posted to the UI thread.
		// removeDialog discards the cached dialog so that onCreateDialog runs again with the
		// current mError.
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(mResult);
				showDialog(mResult);
			}
		});

	}

	/* (non-Javadoc)
	 * @see com.handmark.mpp.common.ISupportProgress#onResetProgress()
	 */
	public void onResetProgress() {
		
	}

	/* (non-Javadoc)
	 * @see com.handmark.mpp.common.ISupportProgress#onCommandCompleted(com.handmark.mpp.server.MppServerBase)
	 */
	public void onCommandCompleted(MppServerBase ps) {
		
	}
}
