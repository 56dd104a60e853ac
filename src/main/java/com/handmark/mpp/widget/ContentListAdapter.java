/*
 * Shows a bookmark's child groups as collapsible rows and splices the items of at most one
 * expanded group directly below it, handing those item rows to a type-specific BaseItemsAdapter.
 * When a bookmark has no child groups, its own items fill the whole list. ToggleGroupItem and
 * initAdapter set the shared state in mCurrentGroup, mItemsAdapter and mItemOffset, and every row
 * method maps list positions through that state. Rows up to the expanded group are groups, the
 * next rows up to mItemOffset are items, and later rows are groups shifted back by the item count.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkComparator;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentListAdapter extends BaseAdapter{
	private static final String TAG = "ContentListAdapter";
	public static final int TYPE_GROUP = 0;

	private int mContentCount = 0;
	/**
	 * Index of the expanded group, or -1 when none is expanded, including when the list holds only
	 * items.
	 */
	private int mCurrentGroup = -1;
	/**
	 * Expanded group index plus item count, or the item count alone when no group is expanded;
	 * rows past it are groups. For example, group 1 expanded with 3 items gives 4, so rows 2 to 4
	 * are items.
	 */
	private int mItemOffset = 0;
	private Context mContext = null;
	private String mBookmarkId = "";
	private Bookmark mCurrentBookmark=null;
	private final List<GroupListItem> groups = new ArrayList<GroupListItem>();
	private LayoutInflater mLayoutInflater = null;
	private BaseItemsAdapter mItemsAdapter = null;
	
	public ContentListAdapter(Context ctx, String bookmark) {
		mContext = ctx;
		mCurrentGroup = -1;
		mLayoutInflater = LayoutInflater.from(mContext);
		initAdapter(bookmark, 200);
	}
	/*
	 * Adding custom sort
	 */
	public boolean usesCustomSort()
	{	
		return mItemsAdapter != null ? mItemsAdapter.usesCustomSort() : false;
	}
	public String getItemsOrder()
	{
		return mItemsAdapter != null ? mItemsAdapter.getItemsOrder() : "";
	}
	public int getCurrentGroupPos()
	{
		return mCurrentGroup;
	}
	public String getBookmarkId()
	{
		return mBookmarkId;		
	}
	
	public int getContentItemsCount(){
		return mContentCount;
	}
	public int getItemsCount(){	
		return (mItemsAdapter != null) ? mItemsAdapter.getCount() : 0;
	}
	/**
	 * Returns the id whose items are shown: the expanded group's id, or the top-level bookmark id
	 * when nothing is expanded.
	 */
	public String getItemsBookmark(){
		//get sub group id
		if(groups.size() > 0&& mCurrentGroup!=-1){
			return groups.get(mCurrentGroup).Id;
		}
		//return top level id
		return mBookmarkId;
	}
	
	/*
	 * shift position if current group is toggled.
	 */
	public int getItemPosition(int listPosition){
		// Converts a list row to an item index by skipping the group rows above the items; with
		// group 1 expanded, row 3 is item 1.
		return (mCurrentGroup < 0) ? listPosition : (listPosition - (mCurrentGroup + 1));
	}
	
	public void initAdapter(int errorcode){
		// init again with existing id
		initAdapter(mBookmarkId, errorcode);	
	}
	
	/**
	 * Rebuilds the group rows from the bookmark's children, sorted with BookmarkComparator and all
	 * collapsed. A group that was expanded before is marked expanded again, and mItemsAdapter and
	 * mItemOffset are left unchanged, so that group keeps its items; its index must still exist in
	 * the new list. With no children, the bookmark itself becomes the item source.
	 */
	public void initAdapter(String bookmarkId, int errorcode){
		//store current bookmark id
		//set group id and clear groups list
		groups.clear();
		mContentCount=0;
		mBookmarkId= bookmarkId;
		//groups are drawn from group id
		ArrayList<Bookmark> bItems = GroupDataCache.getInstance().getChildBookmarks(bookmarkId);
		BookmarkComparator bComparator = new BookmarkComparator();
 		if(bItems.size() > 1) {
 			//do not sort if we don't have at least 2 items
 			Collections.sort(bItems, bComparator);
 		}
 		
 		for (Bookmark bItem : bItems) {
 			groups.add(new GroupListItem(bItem.Id, bItem.Label, false));
 		}
 		
 		// Last group was not toggled and is current content
 		if(mCurrentGroup >= 0)
 			groups.get(mCurrentGroup).Expanded = true;
 		
 		//initalize current content adapter
 		if(groups.size()==0){
 			mCurrentBookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
 			setItemAdapter(bookmarkId);
 		}
	}
	
	/**
	 * Converts a row to a group index: rows past the items are shifted back by the item count, so
	 * with 3 items and an mItemOffset of 4, row 6 is group 3.
	 */
	public View getGroupView(int position, View convertView, ViewGroup parent) {
		int i = position;
		if(mItemOffset > 0 && position > mItemOffset)
			i = position - getItemsCount();
		
		GroupListItem gItem = groups.get(i);	
    	View newView;
    	if(convertView != null && convertView.getId()==R.id.browse_group){
    		newView=convertView;
    	}
    	else{
    		newView = mLayoutInflater.inflate(R.layout.browse_group, null);
    	}
    	
    	TextView label = (TextView) newView.findViewById(R.id.browse_title);
    	label.setText(gItem.Label);
    	ImageView image = (ImageView) newView.findViewById(R.id.browse_image);
    	image.setImageResource(gItem.Expanded ? R.drawable.group_expanded : R.drawable.group_collapsed);
	
    	return newView;
	}
	
	/**
	 * Expands the group at the row, or collapses it if it is already expanded, and returns the
	 * group index. The previous item adapter, offset and bookmark are dropped first, so only one
	 * group is expanded at a time.
	 */
	public int ToggleGroupItem(int position){
		if(mItemOffset > 0 && position > mItemOffset)
			position = position - getItemsCount();
		
		mItemsAdapter = null;
		mItemOffset = 0;
		mCurrentBookmark = null;
		if(mCurrentGroup != position){
			//set old item collapsed
			if(mCurrentGroup != -1){
				GroupListItem gItem = groups.get(mCurrentGroup);
				gItem.Expanded = false;
			}
			
			//get group list item
			Object item = null;
			if(position < groups.size())
				item = groups.get(position);
			else
				Log.e(TAG, "position < mItems.size() FAILED");
			
			if(item instanceof GroupListItem) {
				//get group list item
				GroupListItem gItem = (GroupListItem)item;
				//get bookmark
				Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(gItem.Id);
				if(bookmark!=null){
					// A group with feeds, or one with no content at all, is expanded and gets its
					// own item adapter; mCurrentGroup is set before setItemAdapter because the
					// offset is computed from it.
					if(bookmark.feedsExist()){
						mCurrentBookmark = bookmark;
						mCurrentGroup = position;
	    				gItem.Expanded = true;
	    				setItemAdapter(gItem.Id);
	    				notifyDataSetChanged();
					}
					else if(bookmark.getContent().length()>0){
						// Only sub-groups: the spliced rows are gone, so the list is told.
						mCurrentGroup = -1;
						notifyDataSetChanged();
					}
					else{
						mCurrentBookmark = bookmark;
						mCurrentGroup = position;
	    				gItem.Expanded = true;
	    				setItemAdapter(gItem.Id);
	    				notifyDataSetChanged();
					}
				}
			}
		}
		else{			
			if(mCurrentGroup != -1){
				//set item to collapsed
				GroupListItem gItem = groups.get(mCurrentGroup);
				gItem.Expanded = false;
			}
			
			//reset views
			mCurrentGroup = -1;
			notifyDataSetChanged();
		}
		return position;
	}
	
	public void refreshItemAdapter(){
		setItemAdapter(getItemsBookmark());
	}
	
	/**
	 * Picks the item adapter from the current bookmark's type. It tests photo first, then market,
	 * stock, commodity or currency, then store and schedule, and falls back to news. With no
	 * current bookmark the adapter stays null and mItemOffset keeps its value.
	 */
	private void setItemAdapter(String id){
		mItemsAdapter=null;
		if(mCurrentBookmark!=null){
			if(mCurrentBookmark.isPhoto() )
				mItemsAdapter = new PhotosListAdapter(mContext, id, this);
			else if(mCurrentBookmark.isMarket() || mCurrentBookmark.isStock() || mCurrentBookmark.isCommodity() || mCurrentBookmark.isCurrency())
				mItemsAdapter = new MarketListAdapter(mContext, id, this);	
			else if(mCurrentBookmark.isStore() )
				mItemsAdapter = new StoreListAdapter(mContext, id, this);	
			else if(mCurrentBookmark.isSchedule() )
				mItemsAdapter = new ScheduleListAdapter(mContext, id, this);	
			else
				mItemsAdapter = new NewsListAdapter(mContext, id, this);
			
			if(mItemsAdapter != null) {
				mItemsAdapter.updateAvailableItems(false);
			}
			
			// For example, group 2 expanded with 4 items gives an offset of 6.
			mItemOffset = (mCurrentGroup == -1) ? getItemsCount() : mCurrentGroup + getItemsCount();
		}
	}
	
	@Override
	public boolean isEmpty()
	{
		return (getCount()==0);
	}
	
	/**
	 * The count is groups plus items: 5 groups with 3 items expanded give 8 rows.
	 */
	@Override
	public int getCount()
	{
		return groups.size() + getItemsCount();
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Group rows are always enabled; item rows ask the delegate, using the shifted index.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean result = true;
        if (mItemsAdapter != null) {
        	if(mCurrentGroup==-1)
        		result = mItemsAdapter.isEnabled(position);
        	else{
	        	if(position <= mCurrentGroup)
	        		result=true;
	        	else{
		        	if(position <= mItemOffset)
		        		result = mItemsAdapter.isEnabled(position - mCurrentGroup-1);
	        	}
        	}
        }
        
        return result;
    }
	
	@Override
    public boolean hasStableIds() {
        return true;
    }
	
	/**
	 * When a group is expanded, group rows use TYPE_GROUP, so one type is added to the delegate's
	 * count; when the list holds only items, just the delegate's types count.
	 */
	@Override
	public int getViewTypeCount(){
		int result=1;
		if(mItemsAdapter != null) {
			if(mCurrentGroup == -1) {
				result = mItemsAdapter.getViewTypeCount();
			} else {
				//groups always at view type zero
				result = mItemsAdapter.getViewTypeCount()+1;
			}
		}
		
        return result;
	}
	
	@Override
    public int getItemViewType(int position) {
        int result = 0;
        if (mItemsAdapter != null) {
        	if(mCurrentGroup==-1)
        		result = mItemsAdapter.getItemViewType(position);
        	else{
	        	if(position <= mItemOffset){
	        		if(position <= mCurrentGroup)
	            		result = TYPE_GROUP;
	        		else
	        			result = mItemsAdapter.getItemViewType(position - mCurrentGroup-1);
	        	}
        	}
        }
        
        return result;
    }
	
	/**
	 * With group 1 expanded over 3 items among 5 groups, rows 0 and 1 are groups 0 and 1, rows 2
	 * to 4 are items 0 to 2, and rows 5 to 7 are groups 2 to 4.
	 */
	@Override
	public Object getItem(int position)
	{
		Object item = null;
        if (mItemsAdapter != null) {
        	if(mCurrentGroup==-1)
        		item = mItemsAdapter.getItem(position);
        	else{
	        	if(position <= mCurrentGroup)
	        		item = groups.get(position);
	        	else if(position <= mItemOffset)
	        		item = mItemsAdapter.getItem(position - mCurrentGroup-1);
	        	else{
	        		if(mItemOffset > 0 && position > mItemOffset)
	        			position = position-getItemsCount();
	        		
	        		item = groups.get(position);
	        	}
        	}
        }
        else{
        	item = groups.get(position);
        }
        return item;
	}
	
	/**
	 * Uses the same row mapping as getItem; the recycled view is passed on to whichever of
	 * getGroupView or the delegate draws the row.
	 */
	@Override
	public  View getView(int position, View convertView, ViewGroup parent) 
	{
		View view=null;
		if (mItemsAdapter != null) {
			if(mCurrentGroup==-1){
				//show items
				view = mItemsAdapter.getView(position, convertView, parent);				
			}
			else if(position <= mCurrentGroup){
				//show groups
				view = getGroupView(position, convertView, parent);				
			}
			else if(position <= mItemOffset){
				//show items below
				//Adjust position
				int newItemPosition = position - (mCurrentGroup+1);
				view = mItemsAdapter.getView(newItemPosition, convertView, parent);
			}
			else{
				//show groups below
				view = getGroupView(position, convertView, parent);				
			}
		}
		else{
			view = getGroupView(position, convertView, parent);			
		}
		
		return view;
	}
	
}
