/*
 * Shows one store item inside a vertical layout: the title split from its trailing price, the text
 * up to the first "<br", a thumbnail, up to two screenshots, a buy button, a retry panel for
 * failed requests and an ad area. The constructor inflates the layouts and binds the views;
 * initialize then fills them from the current story and may run again when the view is reused.
 * Images that are not yet loaded get a placeholder and register this view as their listener.
 * onImageReady then moves the update to the UI thread, where UpdateScreen swaps in the bitmap only
 * if the target view's tag still matches the story id.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.SimpleWebActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class StoreView extends ItemView implements View.OnCreateContextMenuListener, View.OnClickListener,
		Enclosure.ImageReadyListener {
	private final static String TAG = "mpp:StoryView";
	/**
	 * Appended with its leading "&" directly after the link text in mOnClickBuy.
	 */
	private final static String param_id = "&mpp_id=";
	private final TextView vText;
	private final ImageView vThumbImage;
	private final LinearLayout connErrLayout;
	private final ScrollView storyScroll;
	private final ImageView mFull1;
	private final ImageView mFull2;

	private String mPrice;
	private String mTitle;

	/**
	 * Both screenshot views share this listener, so tapping either one opens the viewer for all of
	 * the story's images.
	 */
	View.OnClickListener mOnClickFullImages = new View.OnClickListener() {
		public void onClick(View v) {
			viewFullImages();
		}
	};

	/**
	 * The story's request state is reset before requestItemDetails is called again.
	 */
	View.OnClickListener mOnClickRetry = new View.OnClickListener() {
		public void onClick(View v) {
			mStory.resetRequestState();
			requestItemDetails();
		}
	};

	View.OnClickListener mOnClickBuy = new View.OnClickListener() {
		public void onClick(View v) {
			if (mStory.Link.length() != 0) {
				Intent intent = null;
				StringBuilder url = new StringBuilder();
				if (mStory.Link.indexOf("market") == -1) {
					url.append(mStory.Link.replace("wap://", "http://"));
					intent = new Intent(getContext(), SimpleWebActivity.class);
					url.append(param_id);
					url.append(AppSettings.getInstance(getContext()).getUser());
					String phone = Configuration.getPhoneNumber();
					// The phone parameters are added only when a phone number is known, and both
					// the raw and the hashed value are sent.
					if (!phone.equals("")) {
						Utils.addParam(url, "phn", phone);
						Utils.addParam(url, "enc_phn", Utils.hashUnique(phone));
					}
					intent.putExtra("WebViewUrl", url.toString());
				} else {
					url.append(mStory.Link.replace("wap://market.android.com/", "market://"));
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
				}
				getContext().startActivity(intent);
			}
		}
	};

	/**
	 * The view changes are posted so that they run on this view's message queue rather than in the
	 * server callback.
	 */
	@Override
	public void onFinishedProgress(MppServerBase server, int completionCode) {
		super.onFinishedProgress(server, completionCode);
		post(mFinishedProgressTask);
	}

	/**
	 * The thumbnail is set again here in case its bitmap became available with the finished
	 * request. Any code other than HTTP 200 shows the retry panel and hides the ad. Otherwise the
	 * ad comes back only when mDisplayAds is set.
	 */
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {

			BaseActivity activity = (BaseActivity) getContext();
			if (activity != null) {
				activity.hideProgress();
			}
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					vThumbImage.setImageBitmap(bitmap);
				}
			}
			if (mCompletionCode != HttpURLConnection.HTTP_OK) {
				connErrLayout.setVisibility(View.VISIBLE);
				adLayout.setVisibility(View.GONE);
			} else {
				connErrLayout.setVisibility(View.GONE);
				if (mDisplayAds)
					adLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	public StoreView(Context context) {
		this(context, null);
	}

	/**
	 * attrs is not used. store_content is inflated before store_buttons, and that order sets where
	 * they sit in this vertical layout. adLayout and adView are inherited fields, and they are
	 * assigned here.
	 */
	public StoreView(Context context, AttributeSet attrs) {
		super(context);
		this.setOrientation(VERTICAL);
		LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		this.setLayoutParams(params);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.store_content, this, true);
		inflater.inflate(R.layout.store_buttons, this, true);

		vText = (TextView) findViewById(R.id.text);
		vText.setOnClickListener(mActionBarToggle);
		vThumbImage = (ImageView) findViewById(R.id.thumbnail);
		connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
		adLayout = (LinearLayout) findViewById(R.id.ad_layout);
		adView = (ImageView)adLayout.findViewById(R.id.ad_imageview);
		Button btnBuy = (Button) findViewById(R.id.store_buy);
		btnBuy.setOnClickListener(mOnClickBuy);
		storyScroll = (ScrollView) findViewById(R.id.store_scroll);

		mFull1 = (ImageView) findViewById(R.id.full1);
		mFull2 = (ImageView) findViewById(R.id.full2);

		mFull1.setOnClickListener(mOnClickFullImages);
		mFull2.setOnClickListener(mOnClickFullImages);

		// The retry panel starts hidden and appears only after a failed request.
		if (connErrLayout != null) {
			connErrLayout.setVisibility(View.GONE);
			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
			btnRetry.setOnClickListener(mOnClickRetry);
		}
		setClickable(true);
	}

	/**
	 * The view is scrolled back to the top because the adapter may reuse it for another story. The
	 * story is looked up by StoryID only when none is set yet.
	 */
	public void initialize(String bookmarkId, String StoryID, int selNdx, int totalcount) {
		storyScroll.fullScroll(ScrollView.FOCUS_UP);

		mDisplayAds = Configuration.ads_description_show() || Configuration.ads_fullstory_show();

		if (mStory == null) {

			mStory = ItemsDataCache.getInstance().FindStory(StoryID);
		}
		if (mStory != null) {
			actionBar = (LinearLayout) findViewById(R.id.action_bar);
			mFull1.setImageBitmap(null);
			mFull2.setImageBitmap(null);
			vThumbImage.setImageBitmap(null);

			// The story id is stored as a tag on each image view. UpdateScreen uses it to drop
			// late images that belong to a story this reused view no longer shows.
			mFull1.setTag(mStory.Id);
			mFull2.setTag(mStory.Id);
			vThumbImage.setTag(mStory.Id);

			mStoryIdx = selNdx;
			TextView vTitle = (TextView) this.findViewById(R.id.title);
			TextView vPrice = (TextView) this.findViewById(R.id.price);

			// the price is the last word of the title
			int priceStart = mStory.Title.lastIndexOf(" ");

			// The price keeps its leading space: "Chess Pro $2.99" gives title "Chess Pro" and price
			// " $2.99". A title without a space has no price, as in the list.
			if (priceStart != -1) {
				mPrice = mStory.Title.substring(priceStart);
				mTitle = mStory.Title.substring(0, priceStart);
			} else {
				mPrice = "";
				mTitle = mStory.Title;
			}

			vTitle.setText(mTitle);
			vPrice.setText(mPrice);
			
			// Only the text before the first "<br" is shown: "Fun game<br/>More" shows "Fun game".
			String item_text = mStory.getStoryText();
			int textEnd = item_text.indexOf("<br");
			vText.setText(textEnd != -1 ? mStory.getStoryText().substring(0, textEnd) : item_text);
			 
			// Each call creates a fresh AdvertisingItem and clears the previous ad bitmap.
			if (mDisplayAds) {	
				adView.setVisibility(View.VISIBLE);
				adView.setImageBitmap(null);
				mAdItem = AdvertisingCache.getInstance().new AdvertisingItem();
			} else
				adLayout.setVisibility(View.GONE);
			
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					vThumbImage.setImageBitmap(bitmap);
				} else {
					vThumbImage.setImageResource(R.drawable.thumb);
					thumb.setImageReadyListener(this, vThumbImage);
				}
			}

			// Only the first two images are shown, in mFull1 and mFull2. Any further images are
			// reachable through viewFullImages.
			int count = mStory.getImageCount();
			if (count > 0) {
				ArrayList<Enclosure> images = mStory.getImages();
				Enclosure item = images.get(0);
				setScreenShot(item, mFull1);
				if (count > 1) {
					item = images.get(1);
					setScreenShot(item, mFull2);
				}
			}
		}
	}

	/**
	 * A loaded bitmap is shown fit-centered, and the enclosure's listener is cleared. Otherwise a
	 * spinner is shown centered, and this view is registered together with the target ImageView so
	 * that onImageReady can fill it later.
	 */
	private void setScreenShot(Enclosure item, ImageView iView) {
		Bitmap image = item.getBitmap();
		if (image != null) {
			iView.setImageBitmap(image);
			iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			item.setImageReadyListener(null, null);
		} else {
			iView.setImageResource(R.drawable.spinner_black);
			iView.setScaleType(ImageView.ScaleType.CENTER);
			item.setImageReadyListener(this, iView);
		}
	}

	/**
	 * The menu is built only for the story_image view. The caption item is removed when the
	 * caption is empty, and the header shows the image credit.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.story_image) {
			Context ctx = getContext();
			Activity activity = (Activity) ctx;
			activity.getMenuInflater().inflate(R.menu.story_context_menu, menu);
			if (mStory.ImageCaption.equals(""))
				menu.removeItem(R.id.view_caption);
			menu.setHeaderTitle(mStory.ImageCredit);
		}
	}

	@Override
	public void onClick(View v) {
		Utils.ShareStory(getContext(), mStory);
	}

	/**
	 * The viewer gets the bookmark and story ids, and the STORY_IMAGES flag.
	 */
	public void viewFullImages() {
		Context ctx = getContext();
		Intent intent = new Intent(ctx, ImageViewerActivity.class);
		intent.putExtra("BOOKMARK_ID", mStory.Bookmark);
		intent.putExtra("STORY_ID", mStory.Id);
		intent.putExtra("STORY_IMAGES", true);
		ctx.startActivity(intent);
	}

	/**
	 * The context is cast to ItemViewerActivity so that the update can run on its UI thread,
	 * because the callback may come from elsewhere.
	 */
	public void onImageReady(Enclosure item) {
		ItemViewerActivity activity = (ItemViewerActivity) getContext();
		if (activity != null) {
			activity.runOnUiThread(new UpdateScreen(item));
		}
	}

	class UpdateScreen implements Runnable {
		Enclosure enclosureItem;

		UpdateScreen(Enclosure item) {
			enclosureItem = item;
		}

		/**
		 * The target view is read from the enclosure when this runs, not when the callback
		 * arrived. The listener is cleared only after a bitmap is actually set.
		 */
		public void run() {
			if (enclosureItem != null) {
				ImageView iView = (ImageView) enclosureItem.imageView;
				// Check if this the correct storyview for the image. An earlier delivery of the
				// same image may have cleared the view already.
				if (iView != null && iView.getTag().equals(mStory.Id)) {
					Bitmap image = enclosureItem.getBitmap();
					if (image != null) {
						iView.setImageBitmap(image);
						iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						enclosureItem.setImageReadyListener(null, null);
					}
				}
			}
		}
	}

}
