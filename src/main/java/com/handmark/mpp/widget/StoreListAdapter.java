/*
 * Store list adapter that loads rows through the base class and then inserts ads. Story items
 * flagged as store entries are drawn in the store_item layout with a title, a price split off from
 * the title, and a thumbnail or placeholder that is replaced once the image is ready. Every other
 * item, including null and non-store stories, is drawn by the base getView.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;

public class StoreListAdapter extends BaseItemsAdapter {

	private static final String TAG = "mpp:MarketListAdapter";
	
	public StoreListAdapter(Context ctx, String bookmarkId, BaseAdapter parent) {
		super(ctx, bookmarkId, parent);

	}
	
	@Override 
	public int getItemViewType(int position) {
		return STORE_VIEW;
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData)
	{
		super.updateAvailableItems(bRefreshData);
		       	
        insertAds();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View newView = null;
		
		Object item = getItem(position);
		Enclosure thumb;
		
		if (item == null)
		{
			Log.e(TAG, "item at position[" + position + "] is NULL");
		}
		
		if (item instanceof Story)
		{
			Story nItem = (Story)item;
			if (nItem.isStore())
			{
				// A recycled view is reused only if its id is store_item, so a view from another
				// row type is never filled as a store row.
				if (convertView != null && convertView.getId() == R.id.store_item)
				{
					newView = convertView;
				}
				else
				{
					newView = mLayoutInflater.inflate(R.layout.store_item, null);
				}
	
				TextView titleView = (TextView)newView.findViewById(R.id.title);
				TextView priceView = (TextView)newView.findViewById(R.id.price);
				
				// the price is the last word of the title
				int priceStart = nItem.Title.lastIndexOf(" ");
				if (priceStart != -1)
				{
					priceView.setText(nItem.Title.substring(priceStart));
					titleView.setText(nItem.Title.substring(0, priceStart));
				}
				else
				{
					priceView.setText("");
	        		titleView.setText(nItem.Title);
				}
	        	
	        	ImageView iView = (ImageView)newView.findViewById(R.id.image);
	        	// Tagging the ImageView with the story id records which story the view currently
	        	// shows.
	        	iView.setTag(nItem.Id);
	        	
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
	        			iView.setImageResource(R.drawable.thumb);
	        			// The placeholder thumb stays until the image is ready, and this adapter
	        			// is registered to update the ImageView then.
	        			thumb.setImageReadyListener(this, iView);
	        		}
	        	}
	        	else
	        	{
	       			iView.setImageResource(R.drawable.thumb);
	       			Log.w(TAG, "no thumbnail enclosure");
	        	}
			}
		}
		
		// Items that are not store stories leave newView unset, so the base adapter draws them.
		if (newView == null)
			newView = super.getView(position, convertView, parent);
		
		return newView;
	}
}
