/*
 * Backs an Android list with a mixed run of stories, date separator rows, ad rows and action rows,
 * building each row's view by the item's runtime type. updateAvailableItems refills mItems from
 * the shared story cache and posts a reload when the cache has nothing; insertDateSeparators and
 * insertAds can then splice extra rows into the same list. Thumbnail and ad images that arrive
 * later come back through onImageReady and onAdvertisingItemReady, which post Runnables to
 * mHandler so the views are changed on the handler's thread. Tags on each ImageView tie a view to
 * the item it currently shows, so late images for recycled rows are dropped. onChange likewise
 * posts a refresh of the parent adapter.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseItemsAdapter extends BaseAdapter implements Enclosure.ImageReadyListener, AdvertisingCache.AdvertisingItemReadyListener
{
	protected static final String TAG = "mpp:BaseItemsAdapter";
		
	/**
	 * Holds Story, GroupSeparator, AdvertisingItem and ListActionItem objects side by side, so
	 * every reader tests the type with instanceof; an index here is the adapter position.
	 */
	protected final List<Object> mItems = new ArrayList<Object>();
	
	/**
	 * Row type codes; getItemViewType in this class only ever returns PHOTO_VIEW, STORY_VIEW or 0.
	 */
	protected static final int STORY_VIEW = 10;
	protected static final int MARKET_VIEW = 11;
	protected static final int PHOTO_VIEW = 12;
	protected static final int VIDEO_VIEW = 13;
	protected static final int STORE_VIEW = 14;
	protected static final int SPORT_SCORE_VIEW = 21;
	protected static final int SPORT_SCHEDULE_VIEW = 22;
	protected static final int SPORT_STANDINGS_VIEW = 23;

	public static final String ACTION_NO_DATA = "ActionNoData";
	public static final String ACTION_ADD_SYMBOL = "ActionAddSymbol";

	protected static final String BR	= "<br/>";
	protected static final String NODATA = "NODATA";
	protected static final String CONNECTIONERROR = "CONNECTIONERROR";

	/**
	 * Static, so each constructor call resets it for every instance; it decides whether stories
	 * without a loaded thumbnail show their category image.
	 */
	protected static boolean mDisplayCatImg = false;

	protected Context mContext = null;
	protected String mBookmarkId = "";
	/**
	 * Milliseconds captured at the last refill; every row's age label is measured from this one
	 * instant.
	 */
	protected long now = 0;
	/**
	 * A Handler made with no arguments binds to the Looper of the thread that builds the adapter,
	 * so posted Runnables run there.
	 */
	protected Handler mHandler = new Handler();
	protected int mInitialDisplayIndex = 0;
	protected boolean mShowHeadlineAge = true;
	protected boolean mCustomSortDefined = false;
	
	LayoutInflater mLayoutInflater = null;
	BaseAdapter mParentAdapter = null;
	
	/**
	 * Both display flags are read once here, so a later configuration change only shows in a newly
	 * built adapter; parent is the adapter that onChange refreshes.
	 */
	public BaseItemsAdapter(Context ctx, String bookmarkId, BaseAdapter parent)
	{
		mContext    = ctx;
        mBookmarkId = bookmarkId;
        mParentAdapter = parent;
        mLayoutInflater = LayoutInflater.from(mContext);
		mDisplayCatImg = Configuration.categoryImagesEnabled();
		mShowHeadlineAge = Configuration.show_timestamp_headlines();
	}

	public String getBookmarkId()    {
		return mBookmarkId;
	}
	
	public boolean usesCustomSort()	{	return mCustomSortDefined;	}
	public String getItemsOrder() { return ""; }
	public int getInitialDisplayIndex()   { return mInitialDisplayIndex;	}

	/**
	 * Linear scan over stories only; an unknown id returns 0, which looks the same as a match at
	 * the first position.
	 */
	public int getItemPosition(String id)	{
		int count = mItems.size();
		for(int i=0; i<count; i++)	{
			Object item = getItem(i);
			// Date separators and ads are passed over.
			if(item instanceof Story && ((Story)item).Id.equals(id))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Casts without checking, so a separator or ad at this position throws ClassCastException, and
	 * an out-of-range position gives null from getItem and then a NullPointerException.
	 */
	public String getStoryId(int position) {
		Story item = (Story) (getItem(position));
		return item.Id;
	}

	public void updateAvailableItems(boolean bRefreshData)	{
		
		// Clearing drops any separators and ads inserted earlier, so they have to be inserted
		// again after each refill.
		mItems.clear();
		
		List<Story> stories = ItemsDataCache.getInstance().getStoriesForBookmarkItem(mBookmarkId);
		mItems.addAll(stories);
		now = new Date().getTime();

		// An empty bookmark triggers a posted reload rather than leaving the list blank.
		if(mItems.size() == 0) {
			onEmptyBookmarkItem();
		}
	}
	
	/**
	 * Walks the list once and inserts a labelled separator in front of each story whose day
	 * differs from the previous group's day. With stories A and B from today and C from yesterday,
	 * and A's day different from Utils.MaximumDate: i=0 inserts the today label before A, i=1 and
	 * i=2 revisit A and B on the same day, and i=3 inserts a label before C, giving [Today, A, B,
	 * label, C].
	 */
	protected void insertDateSeparators()
	{
		if (Configuration.articleDateGroupsEnabled())
		{
			Date curDate = Utils.MaximumDate;
			
			for(int i=0; i < mItems.size(); i++)
			{
				Object item = mItems.get(i); 
				if(item instanceof Story)
				{
					Story sItem = (Story)item;
					Date dt = new Date(sItem.getTimestamp());
					if(!Utils.isSameDay(curDate, dt))
					{
						String label = null;
						if(Utils.isToday(dt))
						{
							label = mContext.getString(R.string.today);
						}
						else
						{
							label = Utils.formatDateSeparator(mContext, dt);
						}
						// Inserting at i shifts the story to i+1, which the next pass revisits;
						// curDate already matches it by then, so no second label is added.
						mItems.add(i,  new GroupSeparator(label));
						curDate = dt;
					}
				}
			}
		}
	}

	/**
	 * Ads are skipped entirely in airplane mode or when article ads are switched off.
	 */
	protected void insertAds()
	{
		if(Configuration.AirplaneMode || ! Configuration.ads_articles_show())
			return;
	
		int offset = Configuration.ads_articles_show_offset();
		
		// Nothing is inserted when the list is no longer than the offset, or when an ad already
		// sits at the offset, which keeps a repeated call from doubling the ads.
		if(mItems.size() > offset && ! (mItems.get(offset) instanceof AdvertisingCache.AdvertisingItem))  
		{
			int max_count = Configuration.ads_articles_show_max();
			int every = Configuration.ads_articles_show_every();
			int ad_count = 0;
			
			// With offset 2, every 3, max 2 and ten stories: one ad goes in at 2, offset becomes
			// 2+3+1=6 (the +1 counts the ad just added), a second goes in at 6 with three stories
			// between them, and the loop stops at the maximum.
			while(ad_count < max_count && offset < mItems.size())
			{
				AdvertisingCache.AdvertisingItem adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId);
				adItem.setListener(this);
				mItems.add(offset, adItem);
				offset += every + 1;
				ad_count++;
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns null out of range rather than throwing; getView logs that case.
		return (position >=0 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		// Every non-story row shares type 0, so separators, ads and action rows can be handed each
		// other's views; getView checks the recycled view's id or class before reusing it.
		return (item instanceof Story) ? ( ((Story)item).isPhoto() ? PHOTO_VIEW : STORY_VIEW) : 0;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an item across refills or
		// insertions.
		return (long)position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		// Stories are always clickable, ads only when they carry a click URL, and separators,
		// action rows and null are not.
		return (item instanceof Story) ? true : ((item instanceof AdvertisingCache.AdvertisingItem) ? ((AdvertisingCache.AdvertisingItem)item).AdImageClickUrl.length() > 0 : false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View newView = null;
		
		// log one of cases when position >= mItems.size()
		Object item = getItem(position);
		// Execution continues after logging; a null item matches no branch below, so null is
		// returned.
		if (item == null) {
			Log.e(TAG, "item at position[" + position + "] is NULL");
		}

		if(item instanceof Story)
		{
			// First check if this is a photo or common story

			Story nItem = (Story) item;
			
			if (nItem.isPhoto())
			{
				// A recycled view is reused only when its root id matches this row kind; otherwise
				// a fresh layout is inflated, and every branch follows this pattern.
				if(convertView != null && convertView.getId() == R.id.photo_layout)
					newView = convertView;
				else
					newView = mLayoutInflater.inflate(R.layout.photo_item, null);
				
				TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
                titleView.setText(nItem.ImageCaption.replace(BR, ""));

                TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
                if (mShowHeadlineAge) {
                    timestampView.setText(Utils.formatTimeSince(mContext, now, nItem.getTimestamp()));
                }
                else {
                    timestampView.setVisibility(View.GONE);
                }

                ImageView iView = (ImageView) newView.findViewById(R.id.headline_image);
				// setThumbnail compares this tag with the enclosure's story id, so a recycled
				// ImageView now showing another story is not given a late bitmap.
				iView.setTag(nItem.Id);

				//Remove Callback from prepared drawable
				Drawable curDrawable = iView.getDrawable();
				// Detaching the callback stops the previous drawable from invalidating this view
				// after it is replaced.
				if(curDrawable != null )
					curDrawable.setCallback(null);
				
				Enclosure thumb = nItem.getThumbnail();
				if(thumb != null)	{
					Bitmap bitmap = thumb.getBitmap(); 
					if(bitmap != null)	{
						iView.setImageBitmap(bitmap);
					} else {
						iView.setImageResource(R.drawable.photo_loading);
						// A placeholder shows until the enclosure reports ready, and then
						// onImageReady posts setThumbnail for this view.
						thumb.setImageReadyListener(this, iView);
					}
				} else {
					iView.setImageResource(R.drawable.photo_loading); 
					Log.w(TAG, "no thumbnail enclosure");
				}
			} else {
				if(convertView != null && convertView.getId() == R.id.headline_layout)
					newView = convertView;
				else
					newView = mLayoutInflater.inflate(R.layout.headline, null);
				
				TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
				// Unread stories get a bold title and read ones a normal weight.
				if(nItem.getIsStoryRead())
					titleView.setTypeface(Typeface.DEFAULT);
				else
					titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setText(nItem.Title);

                TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
                if (mShowHeadlineAge) {
                    // Schedule stories show a formatted date instead of an age.
                    String formattedTime = nItem.isSchedule() ? Utils.formatDateSeparator(mContext, new Date(nItem.getTimestamp())) : Utils.formatTimeSince(mContext, now, nItem.getTimestamp());
                    timestampView.setText(formattedTime);
                }
                else {
                    timestampView.setVisibility(View.GONE);
                }
                
				ImageView iView = (ImageView) newView.findViewById(R.id.headline_image);
				iView.setTag(nItem.Id);
				
				Enclosure thumb = nItem.getThumbnail();
				if(thumb != null)	{
					Bitmap bitmap = thumb.getBitmap();
					if (bitmap != null)	{
						iView.setImageBitmap(bitmap);
					} else if (mDisplayCatImg) {
						Drawable drawable = Utils.getDrawableFromCategory(mContext, nItem.Feed, true);
						if(drawable != null)
							iView.setImageDrawable(drawable);
						else
							iView.setImageResource(R.drawable.thumb);
						thumb.setImageReadyListener(this, iView);
					} else	{
						iView.setImageResource(R.drawable.thumb);
						thumb.setImageReadyListener(this, iView);
					}
				} else {
					if (mDisplayCatImg) {
						Drawable drawable = Utils.getDrawableFromCategory(mContext, nItem.Feed, true);
						if(drawable != null)
							iView.setImageDrawable(drawable);
						else
							iView.setImageResource(R.drawable.thumb);
					}	else	{
						iView.setImageResource(R.drawable.thumb);
					}
				}
				
				// The badge is set both ways because a recycled row may still show the previous
				// story's state; the key icon below follows the same rule.
				if(nItem.HasVideo)
				{
					View vW = newView.findViewById(R.id.video_image);
					vW.setVisibility(View.VISIBLE);
				} else {
					View vW = newView.findViewById(R.id.video_image);
					vW.setVisibility(View.GONE);
				}

				if(nItem.Paid) {
					// A paid story shows the key icon only when AuthWL equals "0".
					if(AppSettings.getInstance( mContext ).getAuthWL().equals("0"))
						newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
					else
						newView.findViewById(R.id.key).setVisibility(View.GONE);
				} else
					newView.findViewById(R.id.key).setVisibility(View.GONE);
                
			}
			
			// Process the Save icon
			View savedImage = newView.findViewById(R.id.story_saved);
			// Guards against a layout that has no story_saved view.
			if(savedImage != null) {
				if(nItem.Saved) {
					savedImage.setVisibility(View.VISIBLE);
				} else {
					savedImage.setVisibility(View.GONE);
				}
			}
		}
		else if(item instanceof ListActionItem)
		{
			ListActionItem aItem = (ListActionItem)item;
			// Action rows are plain TextViews built in code, so any recycled TextView can be
			// reused as one.
			if(convertView != null && convertView instanceof TextView)
				newView = convertView;
			else {
				newView = new TextView(mContext);
				((TextView)newView).setTextSize(20);
				((TextView)newView).setHeight(Utils.getPixels(mContext, 58));
				((TextView)newView).setGravity(Gravity.CENTER);
				int color = mContext.getResources().getColor(R.color.primary_color);
				((TextView)newView).setTextColor(color);
			}
			
			((TextView)newView).setText(aItem.Label);
		}
		else if( item instanceof AdvertisingCache.AdvertisingItem)
		{
			AdvertisingCache.AdvertisingItem aItem = (AdvertisingCache.AdvertisingItem)item;
			
			if(convertView != null && convertView.getId() == R.id.aditem_layout)
				newView = convertView;
			else
			{
				LayoutInflater layout = LayoutInflater.from(mContext);
				newView = layout.inflate(R.layout.advertising_item, null);
			}
			
			ImageView iView = (ImageView) newView.findViewById(R.id.adview);
			// A recycled row is taken from the ad that had it, so that ad's late image lands
			// nowhere.
			Object oldAd = iView.getTag();
			if (oldAd != aItem && oldAd instanceof AdvertisingCache.AdvertisingItem)
				((AdvertisingCache.AdvertisingItem) oldAd).setAdView(null);
			// The tag and setAdView link view and ad in both directions; setAdImage later reads
			// the view back from the ad.
			iView.setTag(aItem);
			aItem.setAdView(iView);

			Bitmap adimage = aItem.getAdImageBitmap();
			// Without a bitmap the image is left as it is until setAdImage fills it in.
			if (adimage != null) {
				iView.setImageBitmap(adimage);
			}
			
			TextView tView = (TextView) newView.findViewById(R.id.adtext);
			if (tView != null) 
			{
				// Text comes from AdText, else AdAltText, and the view is hidden when both are
				// empty; setAdImage applies the same rule.
				String adText = "";
				if (aItem.AdText.length() > 0)
					adText = aItem.AdText;
				else if (aItem.AdAltText.length() > 0)
					adText = aItem.AdAltText;

				if (adText.length() == 0)
					tView.setVisibility(View.GONE);
				else {
					tView.setVisibility(View.VISIBLE);
					tView.setText(adText);
				}
			}
		}
		else if(item instanceof GroupSeparator)
		{
			GroupSeparator sItem = (GroupSeparator)item;

			if(convertView != null && convertView.getId() == R.id.group_separator)
				newView = convertView;
			else
			{
				LayoutInflater layout = LayoutInflater.from(mContext);
				newView = layout.inflate(R.layout.group_separator, null);
			}
			
			TextView tv = (TextView) newView.findViewById(R.id.group_label);
			tv.setText(sItem.Label);
		}
		return newView;
	}

	/**
	 * Posting defers the reload until after updateAvailableItems returns; run casts mContext to
	 * Activity, so a non-Activity context throws there.
	 */
	public void onEmptyBookmarkItem() {
		mHandler.post(new reloadBookmarkItem());
	}

	class reloadBookmarkItem implements Runnable {
		public void run() {
			ContentUtils.reloadStoriesForBookmarkItem((Activity)mContext, mBookmarkId, -1, false);
		}
	}

	class setThumbnail implements Runnable {
		Enclosure mEnclosure;
		
		setThumbnail(Enclosure item)	{ mEnclosure =  item;	}

		/**
		 * Clears the listener first, then draws only if the view's tag still names this
		 * enclosure's story; the tag is set to a String story id in getView.
		 */
		public void run() {
			if (mEnclosure != null) {
				ImageView imageView = (ImageView)mEnclosure.imageView;
				mEnclosure.setImageReadyListener(null, null);
				
				if(imageView != null && ((String)imageView.getTag()).equals(mEnclosure.getStoryId()))
				{
					Bitmap bitmap = mEnclosure.getBitmap();
					if(bitmap != null)
						imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	class setAdImage implements Runnable {
		AdvertisingCache.AdvertisingItem adItem;

		setAdImage(AdvertisingCache.AdvertisingItem ad) {
			adItem =  ad;
		}

		/**
		 * Unlinks view and listener, then fills the image and text of the row the view sits in and
		 * fades that row in; an ad whose row was recycled in getView has no view, so nothing is
		 * drawn.
		 */
		public void run() {
			if (adItem != null) {
				ImageView imageView = adItem.getAdView();
				adItem.setAdView(null);
				adItem.removeListener();
				if (imageView != null) {
					View vParent = (View)imageView.getParent();
                    Bitmap adImage = adItem.getAdImageBitmap();
					if(adImage != null) {
						imageView.setImageBitmap(adImage);
					}

                    // adtext is searched in the ImageView's direct parent, so it must be a sibling
                    // of adview in the ad layout.
                    TextView tView = (TextView) vParent.findViewById(R.id.adtext);
                    if (tView != null) {
                        String adText = "";
                        if (adItem.AdText.length() > 0)
                            adText = adItem.AdText;
                        else if (adItem.AdAltText.length() > 0)
                            adText = adItem.AdAltText;

                        if (adText.length() == 0)
                            tView.setVisibility(View.GONE);
                        else {
                            tView.setVisibility(View.VISIBLE);
                            tView.setText(adText);
                        }
                    }

                    vParent.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in_fast));
				}
			}
		}
	}

	public class NotifyDataSetChanged implements Runnable {
		/**
		 * Refreshes the parent adapter, not this one, and does nothing when no parent was given.
		 */
		public void run() {
			if(mParentAdapter != null)
				mParentAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onImageReady(Enclosure item) {
		mHandler.post(new setThumbnail(item));
	}
	
	@Override
	public void onAdvertisingItemReady(AdvertisingCache.AdvertisingItem ad) {
		mHandler.post(new setAdImage(ad));
	}

	/**
	 * Lets callers request a parent refresh from any thread; the notify runs on the handler's
	 * thread.
	 */
	public void onChange() {
		mHandler.post(new NotifyDataSetChanged());
	}
}
