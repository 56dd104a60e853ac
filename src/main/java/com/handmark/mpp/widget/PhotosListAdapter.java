/*
 * Photo variant of the news list adapter that keeps the parent's item loading and changes only the
 * view type and how Story rows are drawn. For a Story, getView reuses or inflates the photo_item
 * layout and fills in the caption, age and saved marker. It shows the thumbnail bitmap if one
 * exists; otherwise it shows a loading placeholder and registers this adapter to be told when the
 * image arrives. Any other item, including null, falls through to the base getView.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.Utils;

public class PhotosListAdapter extends NewsListAdapter {

	private static final String TAG = "mpp:PhotosListAdapter";
	
	public PhotosListAdapter(Context ctx, String bookmarkId, BaseAdapter parent) {
		super(ctx, bookmarkId, parent);

	}
	
	@Override 
	public int getItemViewType(int position) {
		return PHOTO_VIEW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View newView = null;
		
		Object item = getItem(position);
		Enclosure thumb;
		ImageView iView;
		
		if (item == null)
		{
			Log.e(TAG, new StringBuilder().append("item at position[").append(position).append("] is NULL").toString());
		}
		
		if (item instanceof Story)
		{
			Story nItem = (Story)item;
			// A recycled view is reused only if its id is photo_layout, so a view recycled from a
			// different row type is never filled as a photo.
			if (convertView != null && convertView.getId() == R.id.photo_layout)
			{
				newView = convertView;
			}
			else
			{
				newView = mLayoutInflater.inflate(R.layout.photo_item, null);
			}

			TextView titleView = (TextView)newView.findViewById(R.id.headline_title);
        	// Line-break tags are stripped from the caption before display.
        	titleView.setText(nItem.ImageCaption.replace("<br/>", ""));

			TextView timestampView = (TextView)newView.findViewById(R.id.headline_timestamp);
        	timestampView.setText(Utils.formatTimeSince(mContext, now, nItem.getTimestamp()));
        	
        	iView = (ImageView)newView.findViewById(R.id.headline_image);
        	iView.setTag(nItem.Id);
        	// A recycled view may still hold the previous row's drawable, and clearing its
        	// callback stops that drawable from invalidating this view.
        	Drawable curDrawable=iView.getDrawable();
        	if(curDrawable!=null) {
        		curDrawable.setCallback(null);
        	}

        	thumb = nItem.getThumbnail();
        	if (thumb != null)
        	{
        		Bitmap bitmap = thumb.getBitmap();
        		if (bitmap != null)
        		{
        			iView.setImageBitmap(bitmap);
        		}
        		else
        		{
        			iView.setImageResource(R.drawable.photo_loading);
        			// Until the image is ready the placeholder stays, and this adapter is handed
        			// the ImageView to update.
        			thumb.setImageReadyListener(this, iView);
        		}
        	}
        	else
        	{
       			iView.setImageResource(R.drawable.photo_loading);
       			Log.w(TAG, "no thumbnail enclosure");
        	}
        	
        	ImageView savedImage = (ImageView)newView.findViewById(R.id.story_saved);
        	if (nItem.Saved)
        	{
        		savedImage.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		savedImage.setVisibility(View.GONE);
        	}
		}
		
		// Non-Story items and null leave newView unset, so the base adapter draws them.
		if (newView == null)
			newView = super.getView(position, convertView, parent);
		
		return newView;
	}
}
