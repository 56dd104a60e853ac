/*
 * Shows one story inside the item viewer: title, timestamp, author, action buttons, ad slot,
 * subscribe controls, a thumbnail with the opening text wrapped beside it, and a retry panel when
 * loading fails. initialize fills the views from the cached story. requestItemDetails may start an
 * MppContent fetch on a new thread, and onFinishedProgress then posts mFinishedProgressTask to
 * refresh image, text and error state on the UI thread. Text wrapping is deferred: code sets
 * mStorySplitRequired, and the next dispatchDraw runs storySplit/wrapStory. Once the image sizes
 * are laid out, this moves the first mStoryBreakIdx characters into partialText beside the image
 * and the rest into vText. handleZoomImage swaps the thumbnail for a scaled full image, and
 * onImageReady handles bitmaps that arrive late.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.AuthActivity;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.Date;

/**
 * The view is its own listener for the share button (onClick), for the context menu on the story
 * image, and for enclosure images that finish loading.
 */
public class StoryView extends ItemView implements View.OnCreateContextMenuListener,
		View.OnClickListener, Enclosure.ImageReadyListener 
{
	@SuppressWarnings("unused")
	private static final String TAG = "mpp:StoryView";

	/**
	 * Holds the story text below the image, or the whole text when there is no split or the image
	 * is zoomed.
	 */
	private final TextView vText;
	/**
	 * Holds the first mStoryBreakIdx characters, shown beside the thumbnail.
	 */
	private final TextView partialText;
	private final RelativeLayout imageLayout;
	private final ImageView vZoom;
	private final ImageView vThumbImage;
	private final TextView vCredit;
	private final ImageView vFullView;
	private final LinearLayout storyImgLayout;
	private final LinearLayout connErrLayout;
	private final ScrollView storyScroll;

	/**
	 * True while the scaled full image is shown; toggled by handleZoomImage and reset to false by
	 * initialize.
	 */
	private boolean mDisplayFullImage = false;
	/**
	 * Consumed by the next dispatchDraw, which clears it and re-splits the text; set wherever the
	 * thumbnail or text size changes.
	 */
	private boolean mStorySplitRequired = false;

	/**
	 * Character offset into getStoryText() where text leaves partialText for vText; 0 puts the
	 * whole story in vText.
	 */
	private int mStoryBreakIdx = 0;
	/**
	 * Scaled copy built on first zoom-in and reused while not recycled; initialize recycles it
	 * when new content is applied.
	 */
	private Bitmap mFullImage = null;

	// Callback for saving or removing the saved story
	View.OnClickListener mOnClickSave = new View.OnClickListener() {
		public void onClick(View v) {
			Button saveBtn = (Button) findViewById(R.id.story_save);
			// The label is chosen after the call from mStory.Saved, so it shows whatever saved
			// state the call left.
			ContentUtils.SaveStory(getContext(), mStory, mBookmark);
			if (mStory.Saved) {
				saveBtn.setText(R.string.save_story_remove);
			} else {
				saveBtn.setText(R.string.save_story);
			}
		}
	};

	// Callback for opening the story schedule link
	View.OnClickListener mOnClickSched = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String link = mStory.Link;
				// Every dash in the link is removed, e.g. "tel:12-34" becomes "tel:1234".
				if (link.contains("tel:")) { // sanitize symbols for phone
												// numbers
					link = link.replace("-", "");
				}
				// Any exception here, including a null link or no activity for the URI, is only
				// logged.
				Uri url = Uri.parse(link.replace("wap://", "http://"));
				intent.setData(url);
				getContext().startActivity(intent);
			} catch (Exception e) {
				Log.w("hmrk", e.getMessage());
			}
		}
	};

	// Callback for Story image zoom control
	View.OnClickListener mOnClickZoom = new View.OnClickListener() {
		public void onClick(View arg0) {
			handleZoomImage();
		}
	};

	View.OnClickListener mOnSubscribeListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent intent = new Intent(getContext(), AuthActivity.class);
			getContext().startActivity(intent);
		}
	};

	View.OnClickListener mPlayVideo = new View.OnClickListener() {
		public void onClick(View arg0) {
			ContentUtils.playVideo(getContext(), mStory.getVideoUrl());
		}
	};

	View.OnClickListener mOnClickFullImages = new View.OnClickListener() {
		public void onClick(View arg0) {
			viewFullImages();
		}
	};

	View.OnClickListener mOnClickRetry = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Clears the story's request state first, then calls requestItemDetails again, which
			// can start a new MppContent fetch.
			mStory.resetRequestState();
			requestItemDetails();
		}
	};
	
	// Runnable to set story image once it has become available.
	private final Runnable mUpdateStoryImage = new Runnable() {
		public void run() {
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					setThumbnail(bitmap);
					mStorySplitRequired = true;
				}

			}
		}
	};

	// Task that is posted to UI thread when all post web-service call work is
	// complete.
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			BaseActivity activity = (BaseActivity)getContext();
			if (activity != null) {
				activity.hideProgress();	
			}
			
			Bitmap bitmap = null;

			//
			// Get thumb image and display
			//
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				bitmap = thumb.getBitmap();
				if (bitmap != null) {
					setThumbnail(bitmap);
				} else {
					// Registers the activity's current page, cast to StoryView, for the image
					// callback; until then the image block is hidden and the text shown whole.
					thumb.setImageReadyListener(
							(StoryView) ((ItemViewerActivity) activity).getCurrentView(), null);
					storyImgLayout.setVisibility(GONE);
					vText.setText(mStory.getStoryText());
				}
			}

			Enclosure imgEnclosure = mStory.firstImageEnclosure();
			if ((imgEnclosure != null)
					&& (imgEnclosure.FullImage != null)) {
				vZoom.setVisibility(VISIBLE);
				vThumbImage.setOnClickListener(mOnClickZoom);
			}

			// Any completion code other than 200 shows the retry panel and hides the ad slot; ads
			// reappear on success only if enabled.
			if (mCompletionCode != 200) {
				connErrLayout.setVisibility(VISIBLE);
				adLayout.setVisibility(GONE);
			} else {
				connErrLayout.setVisibility(GONE);
				if (mDisplayAds) {
					adLayout.setVisibility(VISIBLE);
				}
			}

			String text = mStory.getStoryText();
			// Splits at the last computed break; with mStoryBreakIdx 0 the whole text goes to
			// vText.
			vText.setText(text.substring(mStoryBreakIdx, text.length()));

			if (bitmap != null) {
				// Schedules a fresh wrap on the next draw, since the break index may predate the
				// new text.
				mStorySplitRequired = true;
				partialText.setText(text.substring(0, mStoryBreakIdx));
			}
		}
	};

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		super.onFinishedProgress(ps, completionCode);	
		
		int id = ps.getCallId();
		switch (id) {
		case SuperCallConstants.MppRSS:		
			post(mFinishedProgressTask);
			break;
			
		case SuperCallConstants.MppContent:
			ItemViewerActivity activity = (ItemViewerActivity) getContext();
			// Views are reported only when this page is the one currently shown by the activity.
			if (activity.getCurrentView().equals(this)) {
				mStory.reportViews();
			}
			
			post(mFinishedProgressTask);
			break;
		}
	}

	public StoryView(Context context) {
		this(context, null);
	}

	/**
	 * Both layouts are inflated into this view before any findViewById, so every final field below
	 * is resolved from them; adLayout and adView are inherited fields set here too.
	 */
	public StoryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.story_content, this, true);
		inflater.inflate(R.layout.story_buttons, this, true);

		View storyBtn = findViewById(R.id.story_share);
		storyBtn.setOnClickListener(this);

		View schedBtn = findViewById(R.id.story_schedule);
		schedBtn.setOnClickListener(mOnClickSched);

		vText = (TextView) findViewById(R.id.story_text);
		// Links in both text views are auto-linked only when the configuration enables article
		// links.
		if (Configuration.articleLinksEnabled()) {
			vText.setAutoLinkMask(Linkify.ALL);
		}
		vText.setOnClickListener(mActionBarToggle);

		partialText = (TextView) findViewById(R.id.story_text_partial);
		if (Configuration.articleLinksEnabled()) {
			partialText.setAutoLinkMask(Linkify.ALL);
		}
		partialText.setOnClickListener(mActionBarToggle);

		imageLayout = (RelativeLayout) findViewById(R.id.story_image_bg);
		vZoom = (ImageView) findViewById(R.id.story_zoom);
		vThumbImage = (ImageView) findViewById(R.id.story_image);

		vCredit = (TextView) findViewById(R.id.story_credit);
		vFullView = (ImageView) findViewById(R.id.full_images);

		storyImgLayout = (LinearLayout) findViewById(R.id.story_image_layout);
		connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
		adLayout = (LinearLayout) findViewById(R.id.ad_layout);
		adView = (ImageView) adLayout.findViewById(R.id.ad_imageview);

		storyScroll = (ScrollView) findViewById(R.id.story_scroll);

		// The retry panel starts hidden and is shown by mFinishedProgressTask after a failed
		// fetch.
		if (connErrLayout != null) {
			connErrLayout.setVisibility(GONE);
			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
			btnRetry.setOnClickListener(mOnClickRetry);
		}
	}

	/**
	 * Resets scroll, zoom and split state before applying content. mStory is looked up only when
	 * still null, so a view keeps the story it already has, and returns early if the id is not
	 * found in ItemsDataCache.
	 */
	@Override
	public void initialize(final String bookmarkId, final String storyID,
			int selNdx, int totalcount) {
		
		// reset vertical position to top as new story content is applied...
		// (this is NOT a horizontal view, so it shouldn't need to be reset)
		storyScroll.fullScroll(ScrollView.FOCUS_UP);
		
		if (mFullImage != null) {
			mFullImage.recycle();
			mFullImage = null;
		}
		
		mStorySplitRequired = false;
		mStoryBreakIdx = 0;
		mDisplayFullImage = false;

		mBookmark = bookmarkId;
		if (mStory == null) {
			mStory = ItemsDataCache.getInstance().FindStory(storyID);
		}
		if (mStory == null)
			return;

		// The ad slot is used when either the description or the full-story ad setting is on.
		mDisplayAds = Configuration.ads_description_show() || Configuration.ads_fullstory_show();

		actionBar = (LinearLayout) findViewById(R.id.action_bar);
		Button shareBtn = (Button) findViewById(R.id.story_share);
		Button schedBtn = (Button) findViewById(R.id.story_schedule);
		Button saveBtn = (Button) findViewById(R.id.story_save);

		saveBtn.setOnClickListener(mOnClickSave);

		if (mStory.Saved) {
			saveBtn.setText(R.string.save_story_remove);
		} else {
			saveBtn.setText(R.string.save_story);
		}
		
		// Share is hidden when the story has an empty link or sharing is disabled.
		if (mStory.Link.equals("") || !Configuration.shareEnabled()) {
			shareBtn.setVisibility(GONE);
		} else {
			shareBtn.setVisibility(VISIBLE);
		}

		// Schedule stories swap the save button for the schedule button; commodity and currency
		// stories below also hide save.
		if (mStory.isSchedule()) {
			schedBtn.setVisibility(VISIBLE);
			saveBtn.setVisibility(GONE);
		} else {
			schedBtn.setVisibility(GONE);
		}

		if (mStory.isCommodity()) {
			shareBtn.setText(R.string.sharecommodity);
			saveBtn.setVisibility(GONE);
		} else if (mStory.isCurrency()) {
			shareBtn.setText(R.string.sharecurrency);
			saveBtn.setVisibility(GONE);
		}

		Button videoBtn = (Button) findViewById(R.id.story_video);
		if (!mStory.HasVideo) {
			videoBtn.setVisibility(View.GONE);
		} else {
			if (AppSettings.getInstance(getContext()).premiumFeaturesAllowed()) {
				videoBtn.setOnClickListener(mPlayVideo);
			} else {
				videoBtn.setEnabled(false);
			}
		}

		// When share is left alone (save hidden, no video), it drops its layout weight and wraps
		// its content with 50-pixel side padding.
		if (saveBtn.getVisibility() == GONE && !mStory.HasVideo) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 0.0f;
			shareBtn.setPadding(50, 0, 50, 0);
			shareBtn.setLayoutParams(params);
		}

		// The same narrowing for save when share is hidden and there is no video.
		if (shareBtn.getVisibility() == GONE && !mStory.HasVideo) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 0.0f;
			saveBtn.setPadding(50, 0, 50, 0);
			saveBtn.setLayoutParams(params);
		}

		// With both schedule and share visible, they share one params object with weight 0.5 each,
		// splitting the row evenly.
		if (schedBtn.getVisibility() == VISIBLE) {
			if (shareBtn.getVisibility() == GONE) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 0.0f;
				schedBtn.setPadding(50, 0, 50, 0);
				schedBtn.setLayoutParams(params);
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 0.5f;
				schedBtn.setLayoutParams(params);
				shareBtn.setLayoutParams(params);
			}
		}

		mStoryIdx = selNdx;

		TextView vTitle = (TextView) findViewById(R.id.story_title);
		vTitle.setText(mStory.Title);

		Date dt = Utils.ParseTimestamp(mStory.Timestamp);
		TextView vTimestamp = (TextView) findViewById(R.id.story_timestamp);
		String strDate = Utils.formatDateLong(getContext(), dt) + " "
				+ Utils.formatTime(getContext(), dt);
		vTimestamp.setText(strDate);

		TextView vAuthor = (TextView) findViewById(R.id.story_author);
		if (mStory.Author.equals("")) {
			vAuthor.setVisibility(GONE);
		} else {
			vAuthor.setText(mStory.Author);
			vAuthor.setVisibility(VISIBLE);
		}

		// Each story gets a fresh AdvertisingItem and the previous ad image is cleared.
		if (mDisplayAds) {
			adView.setVisibility(VISIBLE);
			adView.setImageBitmap(null);
			mAdItem = AdvertisingCache.getInstance().new AdvertisingItem();
		} else {
			adLayout.setVisibility(GONE);
		}

		// When the thumbnail bitmap is not loaded yet, the text is shown whole and this view waits
		// for onImageReady.
		Enclosure thumb = mStory.getThumbnail();
		if (thumb != null) {
			Bitmap bitmap = thumb.getBitmap();
			if (bitmap != null) {
				setThumbnail(bitmap);
			} else {
				storyImgLayout.setVisibility(GONE);
				vText.setText(mStory.getStoryText());
				thumb.setImageReadyListener(this, null);
			}
		} else {
			storyImgLayout.setVisibility(GONE);
			vText.setText(mStory.getStoryText());
		}

		float size = mSettings.getTextSize();
		
		// Title is the text size plus 6, capped at 24: size 16 gives 22, size 20 gives 24; the
		// timestamp is 2 smaller.
		float title_size = (size + 6 > 24) ? 24 : (size + 6);
		float timestamp_size = size - 2;

		vTitle.setTextSize(title_size);
		vTimestamp.setTextSize(timestamp_size);

		updateTextSize(size);

		View top = findViewById(R.id.subscription_up);
		View bottom = findViewById(R.id.subscription_down);
		// Subscribe controls appear only for paid stories without premium access, top and bottom
		// each by their own configuration flag.
		if (!AppSettings.getInstance(getContext()).premiumFeaturesAllowed() && mStory.Paid) {
			if (Configuration.userRegistrationEnableItemSubscribeControlTop()) {
				top.setVisibility(VISIBLE);
				top.setOnClickListener(mOnSubscribeListener);
			}
			if (Configuration.userRegistrationEnableItemSubscribeControlBottom()) {
				bottom.setOnClickListener(mOnSubscribeListener);
				bottom.setVisibility(VISIBLE);
			}
		} else {
			top.setVisibility(GONE);
			bottom.setVisibility(GONE);
		}
	}
	
	/**
	 * Shows the image block, a "1 of N" credit linking to the full image viewer when the story has
	 * images, and enables zoom only when the first image's bitmap is available, otherwise
	 * registering for its arrival. A null thumbnail leaves everything unchanged.
	 */
	private void setThumbnail(Bitmap thumbnail) {
		if (null != thumbnail) {
			storyImgLayout.setVisibility(VISIBLE);
			vThumbImage.setImageBitmap(thumbnail);
			vThumbImage.setOnCreateContextMenuListener(this);
			vZoom.setImageResource(R.drawable.zoom_in);

			// Set story image and credit
			int imgCount = mStory.getImageCount();
			if (imgCount > 0) {
				String string = getResources().getString(R.string.of);
				// For 3 images this reads "1", the R.string.of text, then "3".
				vCredit.setText("1 " + string + " " + imgCount);
				vCredit.setVisibility(View.VISIBLE);
				vCredit.setOnClickListener(mOnClickFullImages);
				vFullView.setVisibility(View.VISIBLE);
				vFullView.setOnClickListener(mOnClickFullImages);
			} else {
				vCredit.setVisibility(View.GONE);
				vFullView.setVisibility(View.GONE);
			}

			partialText.setVisibility(View.VISIBLE);
			Enclosure imgEnclosure = mStory.getFirstImage();
			if (imgEnclosure != null) {
				Bitmap bitmap = imgEnclosure.getBitmap();
				if (bitmap != null) {
					vZoom.setVisibility(View.VISIBLE);
					vThumbImage.setOnClickListener(mOnClickZoom);
					bitmap.recycle();
				} else {
					imgEnclosure.setImageReadyListener(this, null);
					vThumbImage.setOnClickListener(null);
					vZoom.setVisibility(View.GONE);
				}
			} else {
				vThumbImage.setOnClickListener(null);
				vZoom.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The split runs after children are drawn, when widths are laid out; the flag is cleared first
	 * so each request splits once.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mStorySplitRequired) {
			mStorySplitRequired = false;
			storySplit();
		}
	}

	/**
	 * Applies the index from wrapStory: prefix into the partial view beside the image, remainder
	 * into the main text view.
	 */
	void storySplit() {
		TextView vText = (TextView) findViewById(R.id.story_text);
		TextView vTextShort = (TextView) findViewById(R.id.story_text_partial);

		wrapStory();
		
		String text = mStory.getStoryText();
		vTextShort.setText(text.subSequence(0, mStoryBreakIdx));
		vText.setText(text.subSequence(mStoryBreakIdx, text.length()));
	}

	/**
	 * Counts the lines that fit beside the thumbnail and sums the characters they take. With line
	 * height 20 and bitmap height 150, 150/20 = 7.5 rounds to 8 lines. The width is the layout
	 * width minus the bitmap width, e.g. 480 - 200 = 280 pixels. Without a thumbnail bitmap the
	 * index stays 0.
	 */
	void wrapStory() {
		mStoryBreakIdx = 0;
		Bitmap bitmap = null;
		Enclosure thumb = mStory.getThumbnail();
		if (thumb != null) {
			bitmap = thumb.getBitmap();
		}

		if (bitmap != null) {
			int lineHeight = partialText.getLineHeight();
			int mesuredWidth = storyImgLayout.getWidth() - bitmap.getWidth();
			int mesuredHeight = bitmap.getHeight();
			int nmbLines = Math.round(mesuredHeight / (float) lineHeight);

			Paint mPaint = partialText.getPaint();

			String fullTextStr = mStory.getStoryText();
			for (int i = 0; i < nmbLines; i++) {
				int breakText = mPaint.breakText(fullTextStr.toCharArray(), 0,
						fullTextStr.length(), mesuredWidth, null);

				String shortTextLine = fullTextStr.substring(0, breakText)
						.trim();

				// Backs the line up to just after its last space so words stay whole; with no
				// space past index 0 the full fitted length is kept.
				int idx = shortTextLine.lastIndexOf(" ");
				if (idx > 0) {
					breakText = idx + 1;
				}

				// E.g. text "aaa bbb ccc" with 6 characters fitting: "aaa bb" has its last space
				// at 3, so 4 characters are consumed and the index grows by 4.
				fullTextStr = fullTextStr.substring(breakText);

				mStoryBreakIdx += breakText;
			}
		}
	}

	/**
	 * Toggles zoom. Zooming in shows a scaled full image with the whole text in vText and
	 * partialText hidden. Zooming out restores the thumbnail, shows partialText again and puts
	 * only the remainder after mStoryBreakIdx back into vText.
	 */
	public void handleZoomImage() {
		String text = mStory.getStoryText();
		mDisplayFullImage = !mDisplayFullImage;
		
		Enclosure imgEnclosure = mStory.getFirstImage();
		if (mDisplayFullImage && imgEnclosure != null) {
			if (mFullImage == null || mFullImage.isRecycled()) {
				Bitmap bmp = imgEnclosure.getBitmap();
				if (bmp != null) {
					int h = bmp.getHeight();
					int w = bmp.getWidth();
					// Width is the image layout width minus Utils.getPixels for 20, and height
					// keeps the aspect ratio: a 600x400 image with layout_w 460 gives ratio about
					// 0.767 and height 306.
					int layout_w = storyImgLayout.getWidth() - Utils.getPixels(Configuration.getApplicationContext(), 20);
					double ratio = (double)layout_w / (double)w;
					w = layout_w;
					h = (int)(h * ratio);
					mFullImage = Bitmap.createScaledBitmap(bmp, w, h, true);
				}
			}
			vThumbImage.setImageBitmap(mFullImage);
			vZoom.setImageResource(R.drawable.zoom_out);
			partialText.setVisibility(View.GONE);
			vText.setText(text);
			imageLayout
					.startAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.zoom_in));
		} else {
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					imageLayout.startAnimation(AnimationUtils.loadAnimation(
							getContext(), R.anim.zoom_out));
					vThumbImage.setImageBitmap(bitmap);
					vZoom.setImageResource(R.drawable.zoom_in);	
				}
			}			
			partialText.setVisibility(View.VISIBLE);
			partialText.startAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.alpha_in));
			vText.setText(text.substring(mStoryBreakIdx, text.length()));
		}
	}
	
	/**
	 * Called by initialize with the size from settings; the title and timestamp sizes are set
	 * there separately.
	 */
	public void updateTextSize(float size) {
		vText.setTextSize(size);
		// partialText is only used beside a visible image, but takes the size now too, for an
		// image that arrives later. Without the image there is nothing to re-split.
		partialText.setTextSize(size);
		if (storyImgLayout.getVisibility() != GONE) {
			mStorySplitRequired = true;
		}
	}

	/**
	 * Returns true only when a fetch thread was started: the story must be a summary with a
	 * full-story link, full stories must be supported, and paid stories need premium access.
	 * MppContent is given this view, and onFinishedProgress handles the MppContent call id.
	 */
	@Override
	public boolean requestItemDetails() {
		
		super.requestItemDetails();
		
		if(mStory == null ||
		   mStory.Summary == false ||
		   !Configuration.isFullStorySupported() ||
		   mStory.getFullStoryLink() == null){
			return false;
		}
		
		if(mStory.Paid && !AppSettings.getInstance(getContext()).premiumFeaturesAllowed()){
			return false;
		}
		
		MppContent ps = new MppContent(this, mStory);
        
		if (ps != null){
			Thread thread = new Thread(ps);
			thread.start();
			return true;
		}
		return false;
	}

	/**
	 * Builds the menu only for the story image. Zoom and slide show items are removed when there
	 * is no full image, and the zoom title follows the current zoom state. Browser and caption
	 * items are removed when disabled or empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() != R.id.story_image) {
			return;
		}
		Context ctx = getContext();
		Activity activity = (Activity) ctx;
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.story_context_menu, menu);

		Enclosure imgEnclosure = mStory.firstImageEnclosure();
		if ((imgEnclosure != null)
				&& (imgEnclosure.FullImage != null)) {
			MenuItem item = menu.findItem(R.id.zoom_image);
			if (item != null) {
				item.setTitle(mDisplayFullImage ? R.string.zoom_out
						: R.string.zoom_in);
			}
			menu.setHeaderIcon(R.drawable.zoom_in);
		} else {
			menu.removeItem(R.id.zoom_image);
			menu.removeItem(R.id.slide_show);
		}
		
		if(!Configuration.externalBrowserEnabled()){
			menu.removeItem(R.id.open_in_browser);			
		}
		
		if(mStory.ImageCaption.equals("")) {
			menu.removeItem(R.id.view_caption);
		}
		
		menu.setHeaderTitle(mStory.ImageCredit);
	}

	@Override
	public void onClick(View v) {
		// Registered in the constructor for the share button only.
		Utils.ShareStory(getContext(), mStory);
	}

	/**
	 * Called once the enclosure image has been retrieved
	 */
	@Override
	public void onImageReady(Enclosure item) {
		// Unregisters this view from the enclosure before scheduling mUpdateStoryImage on the UI
		// thread.
		item.setImageReadyListener(null, null);

		BaseActivity activity = (BaseActivity)getContext();
		if (null != activity) {
			activity.runOnUiThread(mUpdateStoryImage);
		}
	}

	/**
	 * Opens the image viewer for this story's images, identified by its bookmark and story id
	 * extras.
	 */
	public void viewFullImages() {
		Context ctx = getContext();
		Intent intent = new Intent(ctx, ImageViewerActivity.class);
		intent.putExtra("BOOKMARK_ID", mStory.Bookmark);
		intent.putExtra("STORY_ID", mStory.Id);
		intent.putExtra("STORY_IMAGES", true);
		ctx.startActivity(intent);
	}
}
