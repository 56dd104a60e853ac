package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.util.ArrayList;

/**
 * Activity Launched on launch of Headlines. It is responsible for passing
 * authorization and downloading page structure of user account. It is main
 * startup activity.
 * 
 */
public class AccountSetup extends Activity {
	/**
	 * TAG used for logging.
	 */
	private static final String TAG = "hmark:AccountSetup";
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ERROR_PREF = 1;
	private final MyHandler mHandler = new MyHandler();
	private TextView mToast; 
	private boolean bHeadlinesStarted = false;
	public boolean isUpgrade= false; 
	private AppSettings mSettings = null;

	/**
	 * Private class implementation worker thread handler.
	 */
	private class MyHandler extends Handler implements ISupportProgress {
		public int mCompletionCode = 0;

		public void onCommandCompleted(MppServerBase ps) {

		}

		public void onDownloadProgress(int progress) {

		}

		/**
		 * Called once for each finished server call; the call id decides which step of the setup
		 * chain comes next.
		 */
		public void onFinishedProgress(MppServerBase ps, int completionCode) {

			// Record completion code for later display if failed
			mCompletionCode = completionCode;

			// Any code other than 200 queues the no-connection dialog and ends the setup chain.
			if( mHandler.mCompletionCode != 200 )
			{
				post(mFinishedProgressTask);
				return;
			}

			int id = ps.getCallId();

			// Setup runs as a chain: MppNewUser starts the MppBrowser request, MppBrowser starts the
			// MppRSS request, and MppRSS opens the headlines list.
			switch (id) {

			case SuperCallConstants.MppNewUser:
				// On user creation Request list of data sources
				Log.i(TAG, "MppNewUser complete");

				// The data source list is requested only when a user name has been stored; an
				// empty user ends the chain here.
				if (!mSettings.getUser().equals("")) {
					MppBrowser mb = new MppBrowser(mHandler);
					new Thread(mb).start();
				} else {
					Log.e(TAG, "No user defined");
				}
				break;
			case SuperCallConstants.MppBrowser:
				Log.i(TAG, "MppBrowser complete");
				// List of data sources
				ArrayList<String> defaults = ((MppBrowser) ps).getDefaults();
				MppRSS mf = new MppRSS(mHandler, defaults, null, -1, true);
				new Thread(mf).start();

				// Views may only be changed on the UI thread, so the animation and loading text
				// are posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						startHandimation();
						mToast.setText(R.string.loading_headlines);
					}
				});
				break;
			case SuperCallConstants.MppRSS:
				// RSS Updated complete
				Log.i(TAG, "MppRSS complete");

				// The flag makes sure the headlines screen is posted once, even if an MppRSS
				// completion arrives more than once.
				if (!bHeadlinesStarted) {
					mHandler.post(mLaunchHeadlines);
				}

				bHeadlinesStarted = true;

				break;

			}
		}

		public void onParsingProgress(int progress) {
		}

		public void onResetProgress() {
		}

		public void onStartProgress(MppServerBase ps) {
		}
	}

	/**
	 * Create AccountSetup activity. Used to initialize variables of main
	 * activity class.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configuration is set up before any static Configuration query below or in onStart.
		Configuration.getInstance(getApplication());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Configuration.ScreenHeight = dm.heightPixels;
		Configuration.ScreenWidth = dm.widthPixels;

		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mToast = (TextView) findViewById(R.id.toast);
		mToast.setVisibility(View.GONE);
	}

	/**
	 * Method associated with user interface changing event. Changes initial
	 * activity frame layout.
	 */
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Reinflates the main layout for the new configuration instead of letting the activity be
		// recreated.
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		setContentView(R.layout.main);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Client activity entry onto device screen. Used to initialize variable
	 * after the form loading and sending authorization request to MPP server.
	 */
	@Override
	protected void onStart() {
		// Settings are loaded on every start, before setupMppAccount reads mSettings.
		mSettings = AppSettings.getInstance(getApplication());
		
		if (Configuration.userRegistrationEnabled()) {

			// The auth screen is shown only when neither an MPP user nor an auth user is set.
			// Returning from it runs onStart again, so this check is repeated.
			if (mSettings.getUser().length() == 0 && mSettings.getAuthUser().length() == 0) {
				Intent intent = new Intent(this.getApplicationContext(),
						AuthActivity.class);
				startActivityForResult(intent, 0);
			} else {
				setupMppAccount();
			}
		} else {
			setupMppAccount();
		}

		super.onStart();
	}

	/**
	 * Used to setup MPP unique user account. If it is not required - create one
	 * automatically.
	 */
	public void setupMppAccount() {

		// Check if account setup is complete
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// An empty stored user means no account has been set up yet.
		String user = prefs.getString("user", "");

		if (user.length() == 0) {
			
			// When editions are supported, an edition is picked before the account is created.
			// Returning from that screen runs onStart again, which re-enters this method.
			if(Configuration.supportsEditions() && !Configuration.isEditionSet()) {
				Intent intent = new Intent(this.getApplicationContext(),
						SelectEditionActivity.class);
				intent.putExtra("InitialSetup", true);
				startActivityForResult(intent,0);							
			} else {
				Log.i(TAG, "User does not exist in shared preferences - creating account");
				createAccount();
			}
		} else {
			// If Book Marks do not exist, assume
			// account creation was aborted, and re-create.
			// Trigger account creation if not.
			startHandimation();
			mToast.setVisibility(View.VISIBLE);
			// A stored user with an empty group cache is treated as an aborted setup, and the
			// account is created again.
			if (readyForHeadlines()) {
				if (mSettings.isUpgrade()) {
					Log.w(TAG, "Clearing SD card cashes on upgrade");
					isUpgrade = true;
					// On upgrade the SD card cache is cleared before the headlines are loaded.
					CacheFileTool.clearSDcard();
				}
				
				RequestHeadlines();
			} else {
				Log.e(TAG,
						"GroupDataCache appears to be empty - re-creating account");
				createAccount();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a cancel is handled here, by closing setup. Other results rely on onStart running
		// again.
		if(resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}
	
	/**
	 * Event raised when activity pulled off screen eg. on call recieve or when
	 * opening another activity.
	 */
	@Override
	protected void onStop() {
		// The callback is dropped so the drawable no longer refers to the view once the screen is
		// hidden.
		stopHandimation();
		super.onStop();
	}

	/**
	 * Method used to create Dialog window which will be displayed when error of
	 * connection occures
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);

		switch (id) {
		// The Activity builds this dialog once per id and reuses it on later showDialog calls.
		case DIALOG_ERROR_PREF: {
			final View textEntryView = factory.inflate(
					R.layout.account_connection_error, null);
			dialog = new AlertDialog.Builder(AccountSetup.this).setTitle(
					R.string.no_connection).setIcon(
					android.R.drawable.ic_dialog_alert).setView(textEntryView)
					.setPositiveButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
		}
			break;
		}
		return dialog;
	}

	/**
	 * Returns true if the Group Data Cache is available.
	 */
	private boolean readyForHeadlines() {
		return GroupDataCache.getInstance().isAvailable();
	}

	private void createAccount() {

		Log.i(TAG, "createAccount");

		// Clears cached files and resets bookmarks to one root "G000" with an empty root token
		// before a new user is requested. Its MppNewUser completion continues the chain.
		CacheFileTool.clearSDcard();

		// Reset the bookmarks to a single root bookmark
		ItemsDataCache.getInstance();
		GroupDataCache.getInstance().clearBookmarks();
		Bookmark firstBM = new Bookmark();
		firstBM.Label = "All Bookmarks";
		firstBM.Id = "G000";
		GroupDataCache.getInstance().addBookmark(firstBM);

		mSettings.setRootToken("");

		mToast.setText(R.string.creating_acount);
		mToast.setVisibility(View.VISIBLE);

		MppNewUser ps = new MppNewUser(mHandler);
		new Thread(ps).start();
	}

	private void RequestHeadlines() {

		runOnUiThread(new Runnable() {
			public void run() {
				startHandimation();
				mToast.setText(R.string.loading_headlines);
			}
		});

		// The launch is queued 200 ms after the UI update above has been posted.
		mHandler.postDelayed(mLaunchHeadlines, 200);
	}

	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			showDialog(DIALOG_ERROR_PREF);
		}
	};

	private final Runnable mLaunchHeadlines = new Runnable() {
		public void run() {
			Log.i(TAG, "RequestHeadlines");
			runOnUiThread(new Runnable() {
				public void run() {

					Toast toast = Toast.makeText(
							AccountSetup.this,
							getResources().getText(R.string.headlines_available),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL, 0, 65);
					toast.show();
				}
			});

			Log.i(TAG, "mLaunchHeadlines.run()");

			Intent intent = new Intent(getApplicationContext(),
					ContentListActivity.class);
			startActivity(intent);
			// Finishing removes the setup screen, so Back from the list does not return here.
			AccountSetup.this.finish();

		}
	};

	/**
	 * Begin and initialize animation on layout
	 */
	private void startHandimation() {
		ImageView img = (ImageView) findViewById(R.id.hand_layout);
		if (img != null) {
			// The view's drawable must be an AnimationDrawable, or this cast throws.
			AnimationDrawable frameAnimation = (AnimationDrawable) img
					.getDrawable();
			// The view is set as callback so each new frame invalidates it and is redrawn.
			frameAnimation.setCallback(img);
			frameAnimation.setVisible(true, true);
			frameAnimation.start();
		}
	}

	/**
	 * Stop animation on layout
	 */
	private void stopHandimation() {
		ImageView img = (ImageView) findViewById(R.id.hand_layout);
		if (img != null) {
			AnimationDrawable frameAnimation = (AnimationDrawable) img
					.getDrawable();
			frameAnimation.stop();
			frameAnimation.setCallback(null);
		}
	}
}
