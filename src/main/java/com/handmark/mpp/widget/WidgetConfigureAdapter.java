/*
 * Supplies the list rows for picking a bookmark when configuring a widget. The constructor and
 * onChanged rebuild mItems from the bookmark items in ItemsDataCache, keeping only those whose id
 * GroupDataCache resolves to a Bookmark. getView renders each entry as a category row that shows
 * only its label. onChanged then passes the change on to each registered observer.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;

import java.util.List;

public class WidgetConfigureAdapter extends BaseCustomListAdapter
{
	private Context mContext = null;
	LayoutInflater mLayoutInflater = null;
	
	private final static int BookmarkItemViewType = 0;
	
	public WidgetConfigureAdapter(Context ctx)
	{
		mContext = ctx;
		updateAvailableItems();
		mLayoutInflater = LayoutInflater.from(mContext);
	}
	
	public void updateAvailableItems()
	{
		ItemsDataCache mCache = ItemsDataCache.getInstance();
		GroupDataCache gCache = GroupDataCache.getInstance();
		
		mItems.clear();
		
		List<BookmarkItem> bItems = mCache.getAllBookmarkItems();
		
		for(BookmarkItem bItem : bItems)
		{
			Bookmark bmark = gCache.getBookmarkById(bItem.Id);
			
			// Items whose id matches no bookmark are skipped, so the list can be shorter than
			// getAllBookmarkItems.
			if(bmark != null)
			{
				mItems.add(new GroupListItem(bmark.Id,  bmark.Label));			
			}
		}
	}
		
	@Override
	public int getItemViewType(int position)
	{
		return BookmarkItemViewType;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GroupListItem bItem = (GroupListItem)getItem(position);
				
		View newView;
		
		// A recycled view is reused only if its root id is category_layout; otherwise a fresh
		// category row is inflated.
		if((convertView == null) || (convertView.getId() != R.id.category_layout))
		{
			newView = mLayoutInflater.inflate(R.layout.category, null);
		}
		else
		{
			newView = convertView;
		}
		
		TextView tView = (TextView) newView.findViewById(R.id.category_title);
		tView.setText(bItem.Label);
		ImageView iView = (ImageView) newView.findViewById(R.id.category_image);
		newView.setPadding(0, 5, 0, 5);
		// The image and the count are hidden, so only the title shows.
		iView.setVisibility(View.GONE);
		
		TextView cView = (TextView) newView.findViewById(R.id.category_count);
		cView.setVisibility(View.GONE);
		
		return newView;
	}
	
	@Override
	public void onChanged() 
	{
		// Rebuilding first means observers see the updated mItems.
		updateAvailableItems();

		if(this.observers != null)
		{
			int count = this.observers.size();

			for(int x = 0; x < count; x++)
			{
				this.observers.get(x).onChanged();
			}
		}
	}
}
