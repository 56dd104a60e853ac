/*
 * Event schedule adapter that rebuilds its rows from the cached stories of its bookmark. Past
 * events, judged by Utils.isDayPast, go after upcoming ones, and each group is led by a single
 * separator. Ads are inserted afterwards. getItemsOrder reports the resulting order as
 * comma-separated story ids.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleListAdapter extends BaseItemsAdapter 
{
	public ScheduleListAdapter(Context ctx, String bookmarkId, BaseAdapter parent) 
	{
		super(ctx, bookmarkId, parent);
	}

	@Override 
	public int getItemViewType(int position) {
		return STORY_VIEW;
	}	
	
	@Override
	public String getItemsOrder()
	{
		StringBuilder sbOrder = new StringBuilder();
		for (Object item : mItems)
		{
			// Separators add no id but still get a comma, so rows [separator, A, B] yield ",A,B".
			if (sbOrder.length() > 0)
			{
				sbOrder.append(",");
			}
			
			if (item instanceof Story)
			{
				sbOrder.append(((Story)item).Id);
			}
		}
		return sbOrder.toString();
	}
	
	
	@Override
	public void updateAvailableItems(boolean bRefreshData)
	{
		mItems.clear();
		List<Story> stories = ItemsDataCache.getInstance().getStoriesForBookmarkItem(mBookmarkId);
		
		List<Object> upcoming = new ArrayList<Object>();
		List<Object> inthepast = new ArrayList<Object>();
    	
		boolean bAddedRecentEvents = false;
		boolean bAddedUpcomingEvents = false;
		
		// we get them in order, and want to sort so that recent is at the bottom
		// so we go backwards
		mCustomSortDefined = true;
		int count = stories.size();
		// Walking backwards reverses the cache order: cached A, B, C reach each group as C, B, A.
		for(int i = count - 1;i>=0; --i)
		{
			Object item = stories.get(i);
			if (item instanceof Story)
			{
				Story sItem = (Story)item;
				Date dt = new Date(sItem.getTimestamp());
				
				if(Utils.isDayPast(dt))
				{
					// A separator is added only before the first story of its group, so an empty
					// group gets no separator.
					if (false == bAddedRecentEvents)
					{
						String label = mContext.getString(R.string.recent_events);
						inthepast.add(new GroupSeparator(label));
						bAddedRecentEvents = true;
					}
					inthepast.add(item);
				}
				else
				{
					if (false == bAddedUpcomingEvents)
					{
						String label = mContext.getString(R.string.upcoming_events);
						upcoming.add(new GroupSeparator(label));
						bAddedUpcomingEvents = true;
					}
					
					upcoming.add(item);
				}
			}
    	}
		
		// Upcoming rows are added before past rows whatever their positions in the cache.
		mItems.addAll(upcoming);
		mItems.addAll(inthepast);
		
		insertAds();
	}
}
