/*
 * Story list adapter whose rows all use the story view type. After the base class reloads items,
 * it adds one placeholder row if nothing was loaded, then inserts date separators and ads.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.server.MppRSS;

public class NewsListAdapter extends BaseItemsAdapter {

	public NewsListAdapter(Context ctx, String bookmarkId, BaseAdapter parent) {
		super(ctx, bookmarkId, parent);
	}

	@Override 
	public int getItemViewType(int position) {
		return STORY_VIEW;
	}	
	
	@Override
	public void updateAvailableItems(boolean bRefreshData)
	{
		super.updateAvailableItems(bRefreshData);
		
		// The placeholder reads as a loading message while MppRSS.IsLoading is set, and as a
		// no-stories message otherwise.
		if (mItems.size() == 0)
		{
			String label;
			if (MppRSS.IsLoading)
				label = mContext.getResources().getString(R.string.loading_headlines);
			else
				label = mContext.getResources().getString(R.string.no_stories);
				
    		ListActionItem actionNoData = new ListActionItem("ActionNoData", label, -1);
    		mItems.add(actionNoData);
		}
		
    	
        insertDateSeparators();
        insertAds();
	}	
}
