/*
 * Lists the top-level bookmarks from the shared GroupDataCache that have content, one
 * ContentListLayout per bookmark. The list is filled at construction and again on each
 * updateAvailableItems call, and notifyOnChanged then calls onChanged on every registered
 * observer. getCategoryIndex maps a bookmark id back to its position.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;

import java.util.List;

public class ContentAdapter extends BaseCustomListAdapter {
	private Context mContext = null;

	public ContentAdapter(Context ctx) {
		mContext = ctx;
		updateAvailableItems();
	}
	
	/**
	 * Searches the list in order by bookmark id; an unknown id or an empty list returns 0, the
	 * same as a match on the first item.
	 */
	public int getCategoryIndex(String catID) {
		int count = mItems.size();
		for(int i=0; i<count; i++) {
			if(getBookMarkId(i).equals(catID))
				return i;
		}
		
		return 0;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return ((position >= 0) && (position < mItems.size())) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getBookMarkId(int position) {
		Object item = getItem(position);
		return ((Bookmark)item).Id; 
	}
	
	/**
	 * Bookmarks whose content string is empty are left out.
	 */
	public void updateAvailableItems() {
		mItems.clear();
		List<Bookmark> bookmarks = GroupDataCache.getInstance().getTopLevelBookmarks();
		for (Bookmark bItem : bookmarks) {
			if(bItem.getContent().length()>0)
				mItems.add(bItem);
		}
	}
	
	public void notifyOnChanged() {
		if (observers != null) {
            int count = observers.size();
            for (int i=0; i<count; i++)
                observers.get(i).onChanged();            
		}
	}
	

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = null;
		Object item = getItem(position);
	    String bookmarkId = ((Bookmark)item).Id;
	    
        ContentListLayout contentLayout;
		// Only ContentListLayout views are recycled; each view is re-initialized with its bookmark
		// id, position and the total count, then redrawn.
		if (convertView != null && convertView instanceof ContentListLayout)
        {
			contentLayout = (ContentListLayout)convertView;
        }
        else 
        {
			contentLayout = new ContentListLayout(mContext);
        }
		
		contentLayout.initialize(bookmarkId, position, mItems.size());
		contentLayout.invalidateViews();
        newView = contentLayout;
		
		return newView;
	}
}
