/*
 * Shows a list of share targets for a story, or for the app itself, and launches the chosen
 * target. The list is built from the intent extras and the Configuration flags. Tapping a row
 * opens the system chooser, starts the target's own activity, or first opens a login screen when
 * that target's stored credentials are empty. The login result comes back through onActivityResult
 * and resumes the same path. For SMS and Twitter story shares, trimUrl first shortens the URL on a
 * background thread, and onUrlReady rebuilds the intent with the short URL before launching.
 * mCurrentAction carries the chosen target across these hops.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ShortenUrl;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.widget.BaseCustomListAdapter;

/**
 * Registers itself as the ShortenUrl listener, so the shortened address arrives in onUrlReady.
 */
public class ShareActivity extends Activity implements
		ShortenUrl.ShortenUrlListener {
	private final static String TAG = "mpp:ShareActivity";
	/**
	 * Platform line separator, used to put blank lines between the paragraphs of the email body.
	 */
	private final static String NEW_LINE = System.getProperty("line.separator");

	private String mAction;
	private String mTitle;
	private String mThumbUrl;
	private String mUrl;
	private ShareAdapter mAdapter;
	/**
	 * Action code of the last tapped or login-returned target, or -1 before any choice. onUrlReady
	 * looks up its item by this code, so it must be set before trimUrl runs.
	 */
	private int mCurrentAction = -1;
	/**
	 * True when the app itself is shared. In that case no item is marked for URL shortening.
	 */
	private boolean share_app = false;
	private boolean haveUrl = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAction = getIntent().getStringExtra("ShareAction");
		mTitle = getIntent().getStringExtra("StoryTitle");
		mThumbUrl = getIntent().getStringExtra("StoryThumbUrl");
		mUrl = getIntent().getStringExtra("StoryUrl");
		// Checked before the share_app branch replaces mUrl, so haveUrl reflects only the incoming
		// StoryUrl extra.
		if (mUrl != null && !mUrl.equals("") ) haveUrl = true;
		setContentView(R.layout.share_story);
		TextView tView = (TextView) findViewById(R.id.dialog_title);

		// The value "share_app" switches the header and uses the app's own link resource as the
		// URL to share.
		if (mAction.equals("share_app")){
			tView.setText(R.string.share_app);
			mUrl = getString(R.string.share_this_app_url);

			share_app = true;
		}
		else
			tView.setText(R.string.share_this_story);

		ListView vList = (ListView) findViewById(R.id.content);
		Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(mOnClickCancel);
		// Created after share_app and mUrl are settled, because the adapter reads both while it
		// fills its list.
		mAdapter = new ShareAdapter(this);
		vList.setAdapter(mAdapter);
		vList.setOnItemClickListener(myOnItemClickListener);
	}

	/**
	 * Shows the progress dialog and runs ShortenUrl on a new thread, with the result delivered to
	 * onUrlReady. Without a story URL it does nothing.
	 */
	public void trimUrl() {
		if (haveUrl) {
			// show Dialog
			showDialog(1);
			ShortenUrl urlRequest = new ShortenUrl(mUrl);
			urlRequest.setUrlListener(this);
			Thread tUrl = new Thread(urlRequest);
			tUrl.start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.share_shorten_url));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Reads the stored login for Twitter, Facebook and the D target from AppSettings, where an
	 * empty string means not signed in. Email, SMS and the system chooser fall through the switch
	 * and return true.
	 */
	protected boolean CredentialsAreSet(ShareItem item) {
		AppSettings settings = AppSettings.getInstance(getApplication());
		boolean res = true;
		switch (item.mAction) {
		case ShareItem.TwitterAction:
			res = !settings.getTwitterUser().equals("");
			break;
		case ShareItem.FaceBookAction:
			res = !settings.getFBSession().equals("");
			break;
		case ShareItem.DAction:
			res = !settings.getDUser().equals("");
			break;
		}
		return res;
	}


	/**
	 * The login screens return the chosen action. The requestCode is not checked, so an OK result
	 * with an "action" extra resumes that share when its credentials are set.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		final Context ctx = getBaseContext();
		if (resultCode == RESULT_OK) {
			// Restoring mCurrentAction from the returned extra lets onUrlReady find this item if
			// shortening starts from here.
			mCurrentAction = data.getIntExtra("action", -1);
			ShareItem item = mAdapter.getItemByAction(mCurrentAction);
			// A sign-out or a cancel also returns OK; the share resumes only once signed in.
			if(item != null && CredentialsAreSet(item)) {
				if (item.shortentUrl && haveUrl) {
					trimUrl();
				} else {
					setIntent(item, ctx);
					startShareAction(ctx, item.mIntent);
				}
			}
		}
	}

	/**
	 * Wraps the intent in the platform chooser and closes this screen once it starts. If nothing
	 * can handle it, a short failure toast is shown and the list stays open.
	 */
	public void startSystemChooser(final Context ctx, Intent intent) {
		try {
			startActivity(Intent.createChooser(intent,
					getText(R.string.share_this_story)));
			finish();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx,
					getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Launches a prepared share intent and closes this screen. If no activity resolves, a toast is
	 * shown and the user can pick another target.
	 */
	public void startShareAction(final Context ctx, Intent intent) {
		try {
			startActivity(intent);
			finish();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx,
					ctx.getText(R.string.share_this_story_failed),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The system row goes straight to the chooser. Other rows check credentials, then either
	 * shorten the URL, launch directly, or open a login screen for a result.
	 */
	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final Context ctx = getBaseContext();
			final ShareItem item = (ShareItem) mAdapter.getItem(position);
			// Stored before branching so the login result and onUrlReady can find this item again
			// by its action code.
			ShareActivity.this.mCurrentAction = item.mAction;
			if (item != null) {
				if (item.mAction == ShareItem.SystemAction) {
					setIntent(item, ctx);
					startSystemChooser(ctx, item.mIntent);
				} else {
					if (CredentialsAreSet(item)) {
						if (item.shortentUrl && haveUrl) {
							trimUrl();
						} else {
							setIntent(item, ctx);
							startShareAction(ctx, item.mIntent);
						}
					} else {
						Intent intent;
						// Facebook has its own login screen, while Twitter and the D target use
						// LoginActivity. The "action" extra lets onActivityResult pick the item
						// back up.
						if (mCurrentAction == ShareItem.FaceBookAction) {
							intent = new Intent(ShareActivity.this, FBLoginActivity.class);
						} else {
							intent = new Intent(ShareActivity.this, LoginActivity.class);
						}
						intent.putExtra("action", item.mAction);
						ShareActivity.this.startActivityForResult(intent, 1);
					}
				}

			} else {
				finish();
			}
		}
	};

	/**
	 * One row of the share list, holding its icon, label, action code and the intent that
	 * setIntent builds for it. The constructor sets isEnabled to true, so every created item
	 * passes the adapter's isEnabled checks.
	 */
	class ShareItem {
		/**
		 * Action codes select the intent branch in setIntent and are used for lookups in
		 * getItemByAction. They also travel as the "action" extra to the login screens.
		 */
		public static final int EmailAction = 0;
		public static final int SMSAction = 1;
		public static final int TwitterAction = 2;
		public static final int FaceBookAction = 3;
		public static final int SystemAction = 4;
		public static final int DAction = 5;

		public int mIcon;
		public String mTitle;
		public String mDescr;
		public int mAction = -1;
		public boolean isEnabled = false;
		/**
		 * Set for SMS and Twitter on a story share. Such items go through trimUrl before launching
		 * when a story URL exists.
		 */
		public boolean shortentUrl = false;
		public Intent mIntent;
		public String mThumbUrl;

		public ShareItem(int icon, String title, int action) {
			mIcon = icon;
			mTitle = title;
			mAction = action;
			isEnabled = true;
		}

		public void setThumbUrl(String url) {
			mThumbUrl = url;
		}
	}

	/**
	 * Builds its item list once, at construction, from the Configuration flags. Display order is
	 * Facebook, D, email, MMS, Twitter, then the system chooser.
	 */
	class ShareAdapter extends BaseCustomListAdapter {
		private final Context mContext;

		public ShareAdapter(Context ctx) {
			mContext = ctx;
			// prepare list
			updateAvailableItems();
		}

		private void updateAvailableItems() {
			Context ctx = getBaseContext();

			if (Configuration.faceBookEnabled()) {
				ShareItem item = new ShareItem(R.drawable.facebook, ctx
						.getText(R.string.share_facebook).toString(),
						ShareItem.FaceBookAction);
				// Only the Facebook item gets an intent while the list is built. On every launch
				// path, setIntent rebuilds the intent right before it is used.
				setIntent(item, mContext);
				if (item.isEnabled)
					mItems.add(item);
			}
			// mUrl here is the story URL or, for an app share, the app link. The D target is
			// listed only when that URL is longer than one character.
			if (Configuration.deliciousEnabled() && mUrl.length() > 1) {
				ShareItem item = new ShareItem(R.drawable.delicious, ctx
						.getText(R.string.share_delicious).toString(),
						ShareItem.DAction);
				if (item.isEnabled)
					mItems.add(item);
			}
			if (Configuration.emailEnabled()) {
				ShareItem item = new ShareItem(R.drawable.mail, ctx.getText(
						R.string.share_email).toString(), ShareItem.EmailAction);
				if (item.isEnabled)
					mItems.add(item);
			}
			// The MMS row and the system-chooser row are also gated by the email flag.
			if (Configuration.emailEnabled()) {
				ShareItem item = new ShareItem(R.drawable.mms_icon, ctx
						.getText(R.string.share_mms).toString(),
						ShareItem.SMSAction);
				if (!share_app)
				    item.shortentUrl = true;
				if (item.isEnabled)
					mItems.add(item);
			}
			if (Configuration.twitterEnabled()) {
				ShareItem item = new ShareItem(R.drawable.twitter, ctx
						.getText(R.string.share_twitter).toString(),
						ShareItem.TwitterAction);
				if (!share_app)
					item.shortentUrl = true;
				if (item.isEnabled)
					mItems.add(item);
			}
			if (Configuration.emailEnabled()) {
				ShareItem item = new ShareItem(R.drawable.ic_launcher_android,
						ctx.getText(R.string.share_other).toString(),
						ShareItem.SystemAction);
				if (item.isEnabled)
					mItems.add(item);
			}
		}
		
		/**
		 * Linear search that returns the first item with the given action code, or null when no
		 * listed item has it, for example when the target is turned off in Configuration.
		 */
		public ShareItem getItemByAction(int action) {
			ShareItem item;
			for (int i = 0; i < mItems.size(); i++) {
				item = (ShareItem) mItems.get(i);
				if(item.mAction == action)
					return item;
			}
			return null;
		}

		/**
		 * Every row uses the single share_item layout, so any recycled view can be reused as is.
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareItem item = (ShareItem) getItem(position);
			View newView = convertView;
			// Inflates a new row only when no recycled view is given. Otherwise the old row's icon
			// and title are overwritten.
			if (newView == null)
				newView = LayoutInflater.from(mContext).inflate(
						R.layout.share_item, null);
			ImageView iv = (ImageView) newView.findViewById(R.id.app_icon);
				iv.setImageResource(item.mIcon);

			TextView tv = (TextView) newView.findViewById(R.id.app_title);
			tv.setText(item.mTitle);
			return newView;
		}
	}

	View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Builds the outgoing intent for the item's action from mTitle, mUrl, mThumbUrl and the
	 * configured phone number, and stores it in item.mIntent. An action code not in the switch
	 * leaves mIntent null. For an app share the subject comes from a string resource instead of
	 * the story title.
	 */
	private void setIntent(ShareItem item, Context ctx) {
		String phoneNumber = Configuration.getPhoneNumber();
		String Body = "";
		String Title = "";
		String emailTagLine = "";
		boolean shareApp = mAction.equals("share_app");
        if(shareApp)
        	Title = ctx.getString(R.string.share_this_app_email_subj);
        else Title = mTitle;
		Intent sendIntent = null;
		switch (item.mAction) {
		case ShareItem.EmailAction:
			int shareTag = shareApp? R.string.share_this_app_email_tagline :
					R.string.share_this_story_email_tagline;
			
			// The tagline resource is a format string, filled in with the configured phone number.
			emailTagLine = String.format(
					ctx.getString(shareTag),
					phoneNumber);

			sendIntent = new Intent(Intent.ACTION_SEND);
			Body = ctx.getString(R.string.share_this_story_prefix)
					+ NEW_LINE + NEW_LINE;
			Body += Title + NEW_LINE + NEW_LINE;
			Body += mUrl;
			Body += NEW_LINE + NEW_LINE;
			Body += emailTagLine;
			// An app share sends only the tagline as the text. A story share sends the prefix,
			// title, URL and tagline, separated by blank lines.
			if (shareApp) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, emailTagLine);
			}
			else {
				sendIntent.putExtra(Intent.EXTRA_TEXT, Body);
			}
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, Title);

			sendIntent.setType("message/rfc822");
			break;

		case ShareItem.SMSAction:
			// Cuts the title so that title, the three characters " - " and the URL total at most
			// 160. For a 20-character URL, len is 137, so a 200-character title is cut to 137
			// characters, giving 137 + 3 + 20 = 160. Shorter titles are kept whole.
			int len = 157 - mUrl.length();
			String smsBody;
			if (Title.length() < len) {
				smsBody = Title;
			} else {
				smsBody = Title.substring(0, len);
			}
			smsBody = smsBody + " - " + mUrl;
			// ACTION_VIEW with the mms-sms directory type opens the messaging app with sms_body
			// prefilled.
			sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", smsBody);
			sendIntent.setType("vnd.android-dir/mms-sms");
			break;

		case ShareItem.TwitterAction:
			sendIntent = new Intent(ShareActivity.this,
					TwitterActivity.class);
			sendIntent.putExtra(Intent.EXTRA_TITLE, Title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
			sendIntent.setType("text/plain");
			break;

		case ShareItem.FaceBookAction:
			sendIntent = new Intent(ShareActivity.this,
					FacebookActivity.class);
			sendIntent.putExtra(Intent.EXTRA_TITLE, Title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
			sendIntent.putExtra("EXTRA_THUMB", mThumbUrl);
			sendIntent.setType("text/plain");
			break;

		case ShareItem.SystemAction:
			sendIntent = new Intent(Intent.ACTION_SEND);
			// The text joins the title and the URL with one space. The title is also sent as both
			// subject and title for receivers that read either one.
			sendIntent.putExtra(Intent.EXTRA_TEXT, Title + " " + mUrl);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, Title);
			sendIntent.putExtra(Intent.EXTRA_TITLE, Title);

			sendIntent.setType("text/plain");
			break;

		case ShareItem.DAction:
			sendIntent = new Intent(ShareActivity.this,
					DeliciousActivity.class);
			sendIntent.putExtra(Intent.EXTRA_TITLE, Title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
			sendIntent.setType("text/plain");
			break;
		}
		item.mIntent = sendIntent;
	}

	/**
	 * Runs when ShortenUrl finishes. Because mUrl is overwritten, any later setIntent call in this
	 * screen also uses the short URL.
	 */
	@Override
	public void onUrlReady(String url) {
		final Context ctx = getBaseContext();
		mUrl = url;
		final ShareItem item = mAdapter.getItemByAction(mCurrentAction);

		setIntent(item, getBaseContext());
		// The dialog is dismissed before launching, because startShareAction finishes this
		// activity on success.
		dismissDialog(1);
		startShareAction(ctx, item.mIntent);
	}

}
