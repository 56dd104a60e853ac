/*
 * Builds a flat, indented tree list of catalog groups and feeds for an expandable browse screen.
 * seContent stores a catalog cache and rebuilds the list from the root bookmark's children.
 * insertContentAtPosition splices a node's children in under it, and removeContentAtPosition cuts
 * a run of deeper rows back out, so expanding and collapsing edit mItems in place. Rows are
 * ContentWrapper objects carrying level, breadcrumb path and favorite flag. getView indents each
 * row by its level and wires the favorite star to BrowseActivity's AddFeed or RemoveFeed, so the
 * adapter needs a BrowseActivity context and a catalog cache before any rebuild.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.BrowseActivity;
import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.util.Utils;

public class BrowseAdapter extends BaseCustomListAdapter {
	/**
	 * Read once at construction; it decides for every feed row whether a category image or an
	 * indented label is shown.
	 */
	private boolean bDisplayCatImg = false;
	private ItemsDataCache mItemsCache = null;
	/**
	 * Null until seContent runs; updateContent, insertContentAtPosition and onChanged all
	 * dereference it, so seContent must come first.
	 */
	private GroupDataCache mCatalogCache = null;
	/**
	 * The favorite click listeners cast this to BrowseActivity, so the adapter must be built with
	 * that activity.
	 */
	private Context mContext = null;
	
	public BrowseAdapter(Context ctx) {
		mContext = ctx;
		mItemsCache = ItemsDataCache.getInstance();
		bDisplayCatImg = Configuration.categoryImagesEnabled();
	}
	
	public void seContent(GroupDataCache catalogCache) {
		mCatalogCache = catalogCache;
		updateContent();
		internalOnChanged();
	}
	
	/**
	 * Content is a comma-separated id list. Ids starting with G become group rows and ids starting
	 * with F become feed rows. Each id is looked up first in the current catalog cache and then in
	 * the shared GroupDataCache, and ids found in neither are skipped. Rows are inserted in list
	 * order, starting at position and each one past the last. An empty string inserts nothing and
	 * triggers no change notification.
	 */
	public void insertContentAtPosition(String content, int position, int level, ContentWrapper parent) {
		if(!content.equals("")) {
			String[] contentIds = content.split(",");
			for(String id: contentIds) {
				if(id.charAt(0) == 'G') {
					Bookmark group = mCatalogCache.getBookmarkById(id);
					if(group == null)
						group = GroupDataCache.getInstance().getBookmarkById(id);
					
					if(group != null) {
						ContentWrapper cItem = new ContentWrapper(group.Label, true, false, group.Id, level);
						// The breadcrumb is the parent's path plus the parent's label: a parent
						// with path "News" and label "Sports" gives "News,Sports". A top-level
						// row, with a null parent, gets an empty path.
						String path = "";
						if(parent != null) { 	    		
				    		path = parent.getPath();
				    		
				    		if(path.length() > 0)
				    			path = path + "," + parent.Label;
				    		else
				    			path = parent.Label;
				    	}

						cItem.setPath(path);
						mItems.add(position++, cItem);
					}
				} else if(id.charAt(0) == 'F') {
		    		Feed feed = mCatalogCache.getFeedById(id);
					if(feed == null)
						feed = GroupDataCache.getInstance().getFeedById(id);
					
					if(feed != null) {
						// A feed is a favorite when the items cache lists its link as a user
						// account feed.
						boolean isFav = mItemsCache.isUserAccountFeed(feed.Link);
						ContentWrapper cItem = new ContentWrapper(feed.Label, false, isFav, feed.Id, level);
					    // Feed rows inherit the parent's GroupId and read parent directly, so a
					    // non-null parent is required whenever the content holds F ids.
					    cItem.GroupId = parent.GroupId; 
					    cItem.Link = feed.Link;
					    
					    String path = parent.getPath();		    		
			    		if(path.length() > 0)
			    			path = path + "," + parent.Label;
			    		else
			    			path = parent.Label;  
			    		
			    		cItem.setPath(path);
						mItems.add(position++, cItem);
					}
				}
			}
			
			internalOnChanged();
		}
	}
	
	/**
	 * Removes rows starting at position while they are ContentWrapper rows at the given level or
	 * deeper. It stops at the first shallower row or at the end of the list, and a Group item is
	 * removed and ends the run. With levels 0,1,2,1,0 and a call at position 1 with level 1, the
	 * rows at levels 1, 2 and 1 are removed and the last level 0 row stays.
	 */
	public void removeContentAtPosition(int position, int level) {
		boolean bContinue = true;
		while(bContinue) {
			Object item = null;
			if(position < mItems.size())
				item = getItem(position);
			else {
				bContinue = false;
				continue;
			}
			
			if(bContinue && item instanceof ContentWrapper) {
				ContentWrapper wItem = (ContentWrapper)item;
				if(wItem.Level >= level)
					mItems.remove(position);
				else
					bContinue = false;
			} else if(bContinue && item instanceof Group) {
				mItems.remove(position);
				bContinue = false;
			} else {
				bContinue = false;
			}
		}
		
		internalOnChanged();
	}
	
	/**
	 * Every rebuild starts from an empty list and adds the children of bookmark G000 at level 0;
	 * if that bookmark is absent the list stays empty.
	 */
	private void updateContent() {
		mItems.clear();
		Bookmark rootBookmark = mCatalogCache.getBookmarkById("G000");
		if(rootBookmark != null)
			insertContentAtPosition(rootBookmark.getContent(), mItems.size(), 0, null);
	}
	
	public int getItemPosition(Object item) {
		int position = -1;
		if(mItems.contains(item)) 
			position = mItems.indexOf(item);
		return position;
	}

	/**
	 * Rebuilding from the root drops every expanded branch at once instead of removing one
	 * subtree.
	 */
	public void onCollapse() {
		updateContent();
		internalOnChanged();
	}

	@Override
	public void onChanged() {
		int count = mItems.size();
		for(int i=0; i<count; i++) {
			Object item = getItem(i);
			if(item instanceof ContentWrapper) {
				ContentWrapper cItem = (ContentWrapper)item;
				if(cItem.Type==ContentWrapper.ItemType.Feed) {
					Feed feed = this.mCatalogCache.getFeedById(cItem.Id);
					if(feed != null) {
						cItem.IsFavorite = this.mItemsCache.isUserAccountFeed(feed.Link);
					}
				}
			}
		}
		
		internalOnChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		return 1 +1 +1 +1;
	}
	
	private static final int GroupItemViewType 	= 0;
	private static final int FeedItemViewType 	= 1;
	private static final int NoItemsViewType 	= 3;

	/**
	 * ContentWrapper rows, whether group or feed, all report GroupItemViewType; only raw Feed and
	 * Group objects get the other types.
	 */
	@Override
	public int getItemViewType(int position) {
		int id;
		Object item = getItem(position);
		if(item instanceof Feed) 
			id = FeedItemViewType;
		else if(item instanceof Group) 
			id = NoItemsViewType;
		else
			id = GroupItemViewType;
		return id;
	}
	
	
	/**
	 * Finds the row through the ListView with id content in the activity, then passes that row's
	 * wrapper to AddFeed.
	 */
	View.OnClickListener mOnClickAddFavorites = new View.OnClickListener() {
	    public void onClick(View view)
	    {
            BrowseActivity activity = (BrowseActivity)mContext; 
            ListView vList = (ListView)activity.findViewById(R.id.content);
            
            // Use row position, not item position
            int mSelectedPosition = vList.getPositionForView(view);
            ContentWrapper item = (ContentWrapper)getItem(mSelectedPosition);
	        activity.AddFeed(item);
	    }
	};

	
	/**
	 * Uses the same row lookup as the add listener but calls RemoveFeed; getView switches which
	 * listener the star carries as IsFavorite changes.
	 */
	View.OnClickListener mOnClickDeleteFavorites = new View.OnClickListener() {
	    public void onClick(View activityView)
	    {
            BrowseActivity activity = (BrowseActivity)mContext;
            ListView vList = (ListView)activity.findViewById(R.id.content);
            
            // Use row position, not item position
            int mSelectedPosition = vList.getPositionForView(activityView);
            ContentWrapper item = (ContentWrapper)getItem(mSelectedPosition);
	        activity.RemoveFeed(item);
	    }
	};

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = null;
		Object item = getItem(position);
		if(item instanceof ContentWrapper) {
			ContentWrapper wItem = (ContentWrapper)item;
			LinearLayout linLayout = null;
			// A recycled view is reused only when its root id matches the layout this row needs;
			// otherwise a fresh one is inflated, so group and category rows never share views.
			if(convertView != null) {
				if(wItem.LayoutId == R.layout.browse_group) {
					if(convertView.getId() == R.id.browse_group)
						linLayout = (LinearLayout)convertView;
				} else if(wItem.LayoutId == R.layout.browse_category) {
					if(convertView.getId() == R.id.browse_category)
						linLayout = (LinearLayout)convertView;
				}
			}
			
			if(linLayout == null) {
				LayoutInflater layout = LayoutInflater.from(mContext);
				linLayout = (LinearLayout) layout.inflate(wItem.LayoutId, null);
			}
	    	
	    	ImageView image = (ImageView)linLayout.findViewById(R.id.browse_image);
	    	TextView label = (TextView)linLayout.findViewById(R.id.browse_title);
	    	label.setText(wItem.Label);
	    	
	    	if(wItem.Type==ContentWrapper.ItemType.Group) {
	    		image.setImageResource(wItem.Expanded ? R.drawable.group_expanded : R.drawable.group_collapsed);
	    		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
	    		// The indent is 20 pixels per level plus 20, so a level 2 group gets a 60 pixel
	    		// left margin.
	    		params.leftMargin = (wItem.Level+1)*20;
	    		image.setLayoutParams(params);	    		
	    	} else if(wItem.Type==ContentWrapper.ItemType.Feed) {
	    		// With category images on, the image is indented and shows the category drawable;
	    		// with them off, the label takes the indent and the image is hidden.
	    		if(bDisplayCatImg) {
		    		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
		    		params.leftMargin = (wItem.Level+1)*20;
		    		image.setLayoutParams(params);
		    		Drawable drawable = Utils.getDrawableFromCategory(mContext, wItem.Id, false);
		    		image.setImageDrawable(drawable);
	    		} else {
		    		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)label.getLayoutParams();
		    		params.leftMargin = (wItem.Level+1)*20;
		    		label.setLayoutParams(params);
		    		image.setVisibility(View.GONE);
	    		}
	    		
	    		// The star shows the current favorite state, and tapping it runs the opposite
	    		// action.
	    		ImageView favImage = (ImageView)linLayout.findViewById(R.id.favorites_image);
	    		if(wItem.IsFavorite){
		    		favImage.setImageResource(R.drawable.favorite_selected);
		    		favImage.setOnClickListener(mOnClickDeleteFavorites);
	    		}
	    		else{
		    		favImage.setImageResource(R.drawable.favorite_unselected);
		    		favImage.setOnClickListener(mOnClickAddFavorites);
	    		}
	    	}
	    	
	    	newView = linLayout;
		}
		
		return newView;
	}
	
}
