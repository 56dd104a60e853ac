/*
 * Detail view for one stock or index quote, built from the stock_content and stock_buttons
 * layouts. Once a Story is set or looked up by id, initialize fills in the quote fields, builds
 * clickable related-news rows and prepares the ad area; requestItemDetails then fetches an ad and
 * marks the story read. Clicks either share the story, open a related article in StoryWebActivity,
 * or remove the stock and start a background MppRSSStocks refresh. MyHandler relays that refresh's
 * start and finish to the activity's progress display, and the finish step also closes the
 * activity. Ad images arrive through a separate callback and are applied on the UI thread by
 * mUpdateAd.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.StoryWebActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class StockView extends LinearLayout implements
		View.OnCreateContextMenuListener, View.OnClickListener,
		AdvertisingCache.AdvertisingItemReadyListener {
	/**
	 * Intent extra keys used when opening a related article.
	 */
	private final static String TITLE = "Label";
	private final static String WEBVIEWURL = "WebViewUrl";

	private Story mStory = null;
	private int mStoryIdx = 0;
    private final MyHandler mHandler = new MyHandler();
	/**
	 * Set by initialize from the ad configuration; requestItemDetails fetches an ad only when this
	 * is true.
	 */
	private boolean mDisplayAds = false;

	/**
	 * Set to an empty item by initialize and replaced by the next real ad in requestItemDetails.
	 */
	private AdvertisingCache.AdvertisingItem mAdItem = null;

    View.OnClickListener mOnClickAdImage = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            ContentUtils.showAd(getContext(), mAdItem);
        }
    };	
    
    /**
     * If the ad bitmap is loaded, it is shown with a fade-in. The text prefers AdText, falls back
     * to AdAltText, and is hidden when both are empty; both views open the ad when clicked.
     */
    private final Runnable mUpdateAd = new Runnable() {
        @Override
		public void run() {
        	ImageView iView = (ImageView) findViewById(R.id.ad_imageview);
            Bitmap adimage = mAdItem.getAdImageBitmap();
            if (adimage != null)
            {
            	iView.setImageBitmap(adimage);
            	iView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in));
            	iView.setOnClickListener(mOnClickAdImage);
            	iView.setVisibility(View.VISIBLE);
            }
            
        	TextView tView = (TextView)findViewById(R.id.ad_textview);
        	if (tView != null)
        	{
        		String adText = "";
        		if (mAdItem.AdText.length() > 0)
        		{
        			adText = mAdItem.AdText;
        		}
        		else
				if (mAdItem.AdAltText.length() > 0)
        		{
        			adText = mAdItem.AdAltText;
        		}
        		
				if (adText.length() == 0)
				{
					tView.setVisibility(View.GONE);
				}
				else
				{
					tView.setVisibility(View.VISIBLE);
					tView.setOnClickListener(mOnClickAdImage);
					tView.setText(adText);
				}
        	}
        }
    };	
    
	private final LinearLayout adLayout;
	private final ImageView adView;
	private final TextView adText;    
	
    private final Runnable mStartProgressTask = new Runnable() {
        @Override
		public void run() {
        	// The context is cast to BaseActivity, so this view must live inside one.
        	BaseActivity activity = (BaseActivity)getContext();
            activity.showProgress();
        }
    };
    
    private final Runnable mFinishedProgressTask = new Runnable() {
        @Override
		public void run() {
        	BaseActivity activity = (BaseActivity)getContext();
            activity.hideProgress();
            Toast.makeText(activity, getResources().getText(R.string.stockupdatefinished), Toast.LENGTH_SHORT).show();
            // After the refresh finishes, the progress is hidden, a toast is shown and the hosting
            // activity is closed.
            activity.finish();
        }
    };

    public StockView(Context context) {
        this(context, null);
    }

    public StockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		
		LayoutInflater inflater = (LayoutInflater) getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both layouts are attached to this view, which lets the findViewById calls below and in
		// initialize find their children.
		inflater.inflate(R.layout.stock_content, this, true);
		
		inflater.inflate(R.layout.stock_buttons, this, true);
		View button = findViewById(R.id.stock_share);
		button.setOnClickListener(this);
		button = findViewById(R.id.stock_remove);
		button.setOnClickListener(this);
		
        // The ad views are looked up once here, which assumes stock_content provides ad_layout.
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        adView = (ImageView) adLayout.findViewById(R.id.ad_imageview);
        adText = (TextView) adLayout.findViewById(R.id.ad_textview);	 
		
        setClickable(true);
    }

	/**
	 * Returns the NewsItem currently being displayed
	 */
	public Story getNewsItem()
	{
		return mStory;
	}
	
	/**
	 * Sets the story to display
	 * 
	 * @param item
	 *            The story to display
	 */
	public void setNewsItem(Story item)
	{
		mStory = item;
	}
	
	/**
	 * Returns the story's index
	 */	
	public int getStoryIdx()
	{
		return mStoryIdx;
	}
	
	/**
	 * Initialize this view with the given story
	 * 
	 * @param storyID
	 *            The id of the story to display, used if no story was set
	 * @param selNdx
	 *            The story's index
	 * @param totalcount
	 *            The total number of stories
	 */
	public void initialize(String storyID, int selNdx, int totalcount)
	{
		// Ads are enabled if either description ads or full-story ads are configured.
		mDisplayAds = Configuration.ads_description_show()
				|| Configuration.ads_fullstory_show();
		
		// A story set through setNewsItem takes priority; the cache lookup by id runs only when
		// none was set.
		if (mStory == null)
			mStory = ItemsDataCache.getInstance().FindStory(storyID);
		
		// With no story the view stays unfilled, and the index and ad area are not set up.
		if(null == mStory){
			return;
		}
		Button shareBtn;
		// items that are not stocks can only be shared, not removed
		if (null!=mStory && !mStory.isStock()){
			View removeLayout = findViewById(R.id.stock_remove);
			removeLayout.setVisibility(View.GONE);
			shareBtn = (Button)findViewById(R.id.stock_share);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 0f;
			shareBtn.setLayoutParams(params);
			shareBtn.setText(R.string.shareindex);
			shareBtn.setPadding(50, 0, 50, 0);
		}
		
		mStoryIdx = selNdx;
		
		ImageView iView = (ImageView) findViewById(R.id.stock_image);
		// getChangeDir picks the arrow for -1, 0 or 1; any other value leaves the image unchanged.
		switch (mStory.getChangeDir()) {
		case -1:
			iView.setImageResource(R.drawable.down);
			break;
		case 0:
			iView.setImageResource(R.drawable.nochange);
			break;
		case 1:
			iView.setImageResource(R.drawable.up);
			break;
		}
		
		TextView tView = (TextView) findViewById(R.id.stock_title);
		tView.setText(mStory.getCompanyName());
		
		tView = (TextView) findViewById(R.id.stock_price);
		tView.setText(mStory.getPrice());
		
		// Example: a change of "+1.25" and a percent change of "0.8%" display as "+1.25 (0.8%)".
		String temp = String.format("%s (%s)", mStory.getChange(),
				mStory.getPercentChange());
		tView = (TextView) findViewById(R.id.stock_change);
		tView.setText(temp);

		Date dt = Utils.ParseTimestamp(mStory.Timestamp);
		tView = (TextView) findViewById(R.id.stock_date);
		tView.setText(dt.toLocaleString());
		
		tView = (TextView) findViewById(R.id.stock_open);
		tView.setText(mStory.getMarketOpen());
		
		temp = String.format("%s - %s", mStory.getMarketLow(), mStory
				.getMarketHigh());
		tView = (TextView) findViewById(R.id.stock_daysrange);
		tView.setText(temp);
		
		tView = (TextView) findViewById(R.id.stock_52weekrange);
		tView.setText(mStory.getMarketWeekRange());
		
		temp = mStory.getMarketVolume();
		// An empty volume is shown as "--" rather than as a blank field; average volume and
		// dividend follow the same rule.
		if (temp.equals(""))
			temp = "--";
		tView = (TextView) findViewById(R.id.stock_volume);
		tView.setText(temp);

		temp = mStory.getMarketAvgVolume();
		if (temp.equals(""))
			temp = "--";
		tView = (TextView) findViewById(R.id.stock_avgvolume);
		tView.setText(temp);
		
		// Indices have no dividend, so both the value and its label are hidden.
		if (mStory.isIndice())
		{
			tView = (TextView) findViewById(R.id.stock_dividend);
			tView.setVisibility(View.GONE);
			
			tView = (TextView) findViewById(R.id.stock_dividend_label);
			tView.setVisibility(View.GONE);
		}
		else
		{
			String dividend = mStory.getMarketDividend();
			if (dividend.equals(""))
				dividend = "--";
			tView = (TextView) findViewById(R.id.stock_dividend);
			tView.setText(dividend);
		}
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Enclosure item;
		LinearLayout lLayout;
		LinearLayout relatedLayout = (LinearLayout) findViewById(R.id.relatednews_layout);
		int pos = 0;
		int relatedCount = mStory.getRelatedItemsCount();
		// Old rows are removed first so that calling initialize again does not duplicate related
		// items.
		relatedLayout.removeAllViews();
		for (int i = 0; i < relatedCount; i++) {
			item = mStory.getRelatedNewsItem(i);
			lLayout = (LinearLayout) inflater.inflate(R.layout.relatednews_item, null);
			tView = (TextView) lLayout.findViewById(R.id.related_title);
			
			lLayout.setBackgroundResource(R.drawable.selector_background);
			lLayout.setOnClickListener(this);
			lLayout.setClickable(true);
			lLayout.setFocusableInTouchMode(false);
			// The row's id is its related-item index, which onClick reads back to find the
			// article.
			lLayout.setId(i);

			tView.setText(item.getContent());
			tView.setTextColor(getResources().getColor(R.color.primary_color));
			
			tView.setPadding(10, 5, 10, 0);
			relatedLayout.addView(lLayout, pos++);
		}

		relatedLayout.setVisibility(relatedCount == 0 ? View.GONE : View.VISIBLE);

		if (mDisplayAds) {
			if(adText!=null){
			adText.setText("");
			}
			adView.setVisibility(View.VISIBLE);
			adView.setImageBitmap(null);
			// An empty AdvertisingItem is put in place so that mAdItem is not null before
			// requestItemDetails fetches a real ad.
			mAdItem = AdvertisingCache.getInstance().new AdvertisingItem();
		} else {
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches a top ad for the story's bookmark when ads are enabled, registers this view to hear
	 * when it is ready, and marks the story read; it returns false in every case.
	 */
	public boolean requestItemDetails()
	{
		if (mStory != null) {

			if (mDisplayAds && Configuration.ads_show_top()) {
				mAdItem = AdvertisingCache.getInstance().getNextAd(mStory.Bookmark);
				if (mAdItem != null) {
					if (adView != null) {
						adView.setImageBitmap(null);
						mAdItem.setAdView(adView);
					}
					mAdItem.setListener(this);
				}
			}

			mStory.setStoryRead(true);
			
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		return;
	}

	@Override
	public void onClick(View v) {
		// Without a story, initialize left the view empty and there is nothing to act on.
		if (mStory == null)
			return;
		// Share and remove are matched by id first; any other click on a LinearLayout is treated
		// as a related-news row.
		if(v.getId()==R.id.stock_share){
			Utils.ShareStory(getContext(), mStory);
		}else if(v.getId()==R.id.stock_remove){
			// The stock is dropped from the cache first, and then a background refresh reports its
			// progress through mHandler.
			ItemsDataCache.getInstance().removeMyStocksItem(mStory.getSymbol());
			MppRSSStocks ps = new MppRSSStocks(mHandler, mStory.Bookmark);
			new Thread(ps).start();
		}else{
			if (v instanceof LinearLayout) {
				int index = v.getId();
				Enclosure item;
				item = mStory.getRelatedNewsItem(index);
				if (item != null) {
					BaseActivity activity = (BaseActivity)getContext();
					Intent intent = new Intent(activity, StoryWebActivity.class);
					intent.putExtra(WEBVIEWURL, item.getUrl());
					intent.putExtra(TITLE, item.getContent());
					activity.startActivity(intent);
				}			
			}
		}
	}
    
	/**
	 * The callback may come from outside the UI thread, so the update is posted with
	 * runOnUiThread; the listener is removed after one delivery.
	 */
	@Override
	public void onAdvertisingItemReady(AdvertisingCache.AdvertisingItem ad) {
        BaseActivity activity = (BaseActivity)getContext();
        if (activity != null)
        {
        	activity.runOnUiThread(mUpdateAd);
        }
        
        ad.removeListener();
	}
	
    /**
     * This Handler is built during field initialization, so it posts to the looper of the thread
     * that constructs the view; only the start and finish callbacks do anything.
     */
    private class MyHandler extends Handler  implements ISupportProgress
    {
		public MyHandler() {
			super();
		}

		@Override
		public void onStartProgress(MppServerBase ps) {
            post(mStartProgressTask);
		}

		@Override
		public void onDownloadProgress(int progress) {
		}

		@Override
		public void onParsingProgress(int progress) {
		}
		
		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode) {
            post(mFinishedProgressTask);
		}

		@Override
		public void onCommandCompleted(MppServerBase ps) {
		}
		
		@Override
		public void onResetProgress() {
		}
    }
}
