/*
 * Lets the user add an RSS feed under the My Feeds bookmark, taking a URL and an optional title
 * from two text fields. The activity is its own ISupportProgress listener. onFinishedProgress
 * dispatches on the call id to move from one request to the next, and onStartProgress picks the
 * progress message that ShowProgress displays. newBookmarkId and res_progress are shared between
 * the listener callbacks and the UI runnables. No request starts unless GroupDataCache has a My
 * Feeds bookmark.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.server.MppRSSFeedAdd;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.util.ArrayList;

/**
 * Adding a feed takes three server calls: the bookmark is created (MppRSSBookmarkAdd), the feed is
 * added under it (MppRSSFeedAdd), then My Feeds is refreshed (MppRSS) and the screen closes.
 */
public class AddFeedActivity extends Activity implements ISupportProgress {

	private static final String TAG = "mpp:AddFeedActivity";

	private Button mSendUpdate;
	LinearLayout mProgress;
	String newBookmarkId;

	EditText mUrl;
	EditText mTitle;

	private int res_progress;

	View.OnClickListener addFeedListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			addBookmark();
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			AddFeedActivity.this.finish();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_feed);
		mSendUpdate = (Button) findViewById(R.id.add_btn);
		mSendUpdate.setOnClickListener(addFeedListener);
		Button cancel = (Button) findViewById(R.id.cancel_btn);
		mProgress = (LinearLayout) findViewById(R.id.verify);
		cancel.setOnClickListener(cancelListener);
		mUrl = (EditText) findViewById(R.id.feed_url);
		mTitle = (EditText) findViewById(R.id.feed_title);
		// Prefilled so the user types only the rest of the address; getBookmarkLabel strips this
		// same prefix.
		mUrl.setText("http://");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private String getFeedUrl() {
		return mUrl.getText().toString();
	}

	private String getFeedTitle() {
		return mTitle.getText().toString();
	}

	/**
	 * The new bookmark is found again by label among My Feeds' children, because the
	 * MppRSSBookmarkAdd result is not read here; the first child whose Label equals
	 * getBookmarkLabel wins. If none matches, no request starts and the screen stays on its
	 * progress message.
	 */
	protected void addFeed() {
		GroupDataCache groups = GroupDataCache.getInstance();
		Bookmark myFeeds = groups.getMyFeedsBookmark();
		if (myFeeds != null) {
			ArrayList<Bookmark> bmarks = groups.getChildBookmarks(myFeeds.Id);
			for (Bookmark bmark : bmarks) {
				if (bmark.Label.equals(this.getBookmarkLabel())) {
					this.newBookmarkId = bmark.Id;
					MppServerBase ps = new MppRSSFeedAdd(this, getFeedUrl(),
							getFeedTitle(), bmark.Id);
					new Thread(ps).start();
					break;
				}
			}
		}
	}

	String getBookmarkLabel() {
		String bookmarkLabel = getFeedTitle();
		if (bookmarkLabel.equals(""))
			bookmarkLabel = getFeedUrl().replace("http://", "");
		return bookmarkLabel;
	}

	protected void addBookmark() {

		GroupDataCache grp = GroupDataCache.getInstance();
		Bookmark bm = grp.getMyFeedsBookmark();
		if (bm != null) {
			MppServerBase ps = new MppRSSBookmarkAdd(this, getBookmarkLabel(),
					bm.Id, null);
			new Thread(ps).start();
		}
	}

	public void onCommandCompleted(MppServerBase sc) {

	}

	/**
	 * Runs on the UI thread. newBookmarkId was set in addFeed before the MppRSSFeedAdd request
	 * started.
	 */
	private final Runnable mAddSuccess = new Runnable() {
		public void run() {
			GroupDataCache groups = GroupDataCache.getInstance();
			// The new bookmark's content is the id of its feed; that feed, when found, is tagged
			// with the [feed] attribute before My Feeds is reloaded.
			String feed_id = groups.getBookmarkById(newBookmarkId)
					.getContent();
			Feed feed = groups.getFeedById(feed_id);
			if (feed != null) {
				feed.setAttribute("[feed]");
			}
			updateMyFeeds();
		}

	};

	private final Runnable mAddFailed = new Runnable() {
		public void run() {

			// The text keeps its last progress message and only turns red, so the user sees the
			// step where the add stopped.
			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(View.GONE);

			TextView text = (TextView) findViewById(R.id.verify_text);
			text.setTextColor(Color.RED);
		}

	};

	public void onDownloadProgress(int progress) {

	}

	/**
	 * completionCode is not checked here; only the MppRSSFeedAdd response error decides between
	 * success and failure, and the final MppRSS completion closes the activity.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		int id = ps.getCallId();

		switch (id) {
		case SuperCallConstants.MppRSSBookmarkAdd:
			addFeed();
			break;
		case SuperCallConstants.MppRSSFeedAdd:
			MppRSSFeedAdd fa = (MppRSSFeedAdd) ps;
			if (fa.isResponeError()) {
				runOnUiThread(mAddFailed);
			} else {
				runOnUiThread(mAddSuccess);
			}
			break;

		case SuperCallConstants.MppRSS:
			finish();
			break;
		}
	}

	public void onParsingProgress(int progress) {
	}

	protected void updateMyFeeds() {

		// Any exception while looking up My Feeds or starting the refresh is logged, and the
		// activity stays open.
		try {
			GroupDataCache grp = GroupDataCache.getInstance();
			Bookmark bm = grp.getMyFeedsBookmark();
			if (bm != null) {
				MppRSS rss = new MppRSS(this, null, bm, -1, true);
				new Thread(rss).start();
			}

		} catch (Exception e) {
			Log.e(TAG, "Couldn't find myFeeds Bookmark");
			return;
		}
	}

	public void onResetProgress() {
	}

	public void onStartProgress(MppServerBase ps) {

		int id = ps.getCallId();

		// Other call ids match no case and keep the previous res_progress value.
		switch (id) {

		case SuperCallConstants.MppRSSBookmarkAdd:
		case SuperCallConstants.MppRSSFeedAdd:
			res_progress = R.string.feed_add_progress;
			break;
		case SuperCallConstants.MppRSS:
			res_progress = R.string.feed_update_progress;
		}

		runOnUiThread(ShowProgress);

	}

	public Runnable ShowProgress = new Runnable() {
		public void run() {
			mProgress.setVisibility(View.VISIBLE);
			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
			TextView text = (TextView) findViewById(R.id.verify_text);
			text.setText(res_progress);
			text.setTextColor(Color.LTGRAY);
		}
	};
}
