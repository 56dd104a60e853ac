/*
 * Feeds a gallery widget with the image enclosures of one story, showing each as a fixed-size,
 * cropped ImageView. When an enclosure has no bitmap yet, getView shows a loading placeholder and
 * registers this adapter and the view as the enclosure's image-ready listener. onImageReady then
 * posts an UpdateAdapter to the UI thread, which paints the bitmap only if the view's tag still
 * refers to that enclosure. The context passed in must be an ItemViewerActivity for that callback
 * path to work.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryAdapter extends BaseAdapter implements Enclosure.ImageReadyListener {
	protected static final String TAG = "mpp:ImageGallery";

	public Context mContext = null;

	protected boolean mShowCaption = true;
	protected final List<Object> mItems = new ArrayList<Object>();
	protected Story mStory = null;

	public ImageGalleryAdapter( Context ctx, Story story) {
		mContext = ctx;
		updateAvailableItems( story);
	}
	/**
	 * Linear search for the first enclosure of the given story; returns 0 when nothing matches or
	 * the list is empty, which looks the same as a match at position 0.
	 */
	public int getFirstItemForStory( String storyId) {
		int retval = 0;
		int count = this.mItems.size();
		for (int i = 0; i < count; i++) {
			Enclosure enclosure = (Enclosure) this.mItems.get(i);

			if (enclosure.getStoryId().equals(storyId))
			{
				retval = i;
				break;
			}
		}
		return retval;
	}
	/**
	 * Replaces the whole list with the story's images; a null or empty image list leaves the
	 * adapter empty, and story itself must not be null.
	 */
	public void updateAvailableItems(Story story)  {
		mItems.clear();

		mStory = story;
		ArrayList<Enclosure> items = mStory.getImages();
		if ( items != null && items.size() > 0)  {
			mItems.addAll( items);
		}
	}
	public View getView(int position, View convertView, ViewGroup parent) {

		Enclosure enclosure = (Enclosure)getItem(position);

		ImageView newView;
		if (null != convertView) {
			newView = (ImageView) convertView;
		}else {
			newView = new ImageView(mContext) ;
			// Size, scale type and padding are set only on newly created views; a recycled view
			// keeps whatever its last bind left, including a scale type changed by UpdateAdapter.
			newView.setLayoutParams(new Gallery.LayoutParams(150, 300));
			newView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			newView.setPadding(8, 8, 8, 8);
		}
		Drawable curDrawable = newView.getDrawable();
		// Detaching the old drawable's callback stops it from invalidating this view once it has
		// been replaced.
		if( curDrawable != null)
			curDrawable.setCallback(null);

		// The view remembers which enclosure it shows now, so a late bitmap of an earlier one is
		// not painted into it.
		newView.setTag(enclosure);
		Bitmap image = enclosure.getBitmap();
		if (image != null) 	{
			newView.setImageBitmap(image);
			// The bitmap is already shown, so any pending listener is cleared to keep a late
			// callback from repainting the view.
			enclosure.setImageReadyListener(null, null);
		} else {
			// The enclosure keeps this view as the target that UpdateAdapter reads back through
			// its imageView field.
			enclosure.setImageReadyListener(this, newView);
			newView.setImageResource(R.drawable.photo_loading);
		}
		newView.setClickable(true);
		return newView;
	}

	public void onImageReady(Enclosure item) {
		// The cast requires the context to be an ItemViewerActivity; the work is posted because
		// the image callback may arrive off the UI thread.
		ItemViewerActivity activity =  (ItemViewerActivity) mContext;
		if (activity != null) { 
			activity.runOnUiThread(new UpdateAdapter(item));
		}
	}

	class UpdateAdapter implements Runnable {
		Enclosure  enclosureItem;
		byte[] mFullImage;
		UpdateAdapter(Enclosure item) {
			this.enclosureItem = item;
		}
		public void run() {
			if (enclosureItem != null) {
				ImageView iView = (ImageView) enclosureItem.imageView;
				Bitmap image = enclosureItem.getBitmap();
				// Identity check against the tag set in getView: if the view has since been
				// recycled for another enclosure, the bitmap is dropped.
				if (image != null && iView.getTag() == enclosureItem) {
					iView.setImageBitmap(image);             
					// Loaded images are shown whole rather than cropped, and the view keeps
					// FIT_CENTER if it is reused later.
					iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					enclosureItem.setImageReadyListener(null, null);
				}
			}
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		Enclosure item  = (Enclosure)mItems.get(position);
		// The enclosure's own id is used as the row id, or 0 for a null entry.
		return (item != null ? item.getID() : 0);
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Maps an enclosure id back to its list index by linear search; returns 0 when the id is
	 * absent.
	 */
	public int getItemPosition(int idx) {
		int pos = 0;

		for (int i=0; i<mItems.size(); i++) {
			Enclosure item = (Enclosure) mItems.get(i);
			if (item.getID() == idx) {
				pos = i;
				break;
			}
		}
		return pos;
	}
}
