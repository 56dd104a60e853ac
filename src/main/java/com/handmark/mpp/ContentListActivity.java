/*
 * Shows a set of screens, one content list per bookmark group, together with a navigator header, a
 * sliding category drawer and a bottom bar that is dropped when the app isn't browseable. The
 * header and the paged content layout both report back here, through onGroupChanged and
 * onFinishedScroll. Both paths store the chosen group as the top bookmark through ItemsDataCache
 * and move the other widget to match, which keeps the two in step. Cache changes reach
 * LocalDataChangedListener, which posts its view work to mHandler. A structural change rebuilds
 * every screen, while any other change refreshes only the visible list. The expanded group and
 * list positions survive recreation through the saved-state bundle and are replayed by
 * expandGroup.
 */
package com.handmark.mpp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.ui.BounceInterpolator;
import com.handmark.mpp.ui.EasingType;
import com.handmark.mpp.ui.SlidingPanel;
import com.handmark.mpp.widget.ContentAdapter;
import com.handmark.mpp.widget.ContentListAdapter;
import com.handmark.mpp.widget.ContentListLayout;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.DrawerAdapter;
import com.handmark.mpp.widget.DrawerView;
import com.handmark.mpp.widget.NavigatorLayout;

public class ContentListActivity extends BaseItemListActivity implements ContentViewGroup.ViewChangeListener, GroupChanged 
{
	public static final int DIALOG_ADD_SYMBOLS = 1;
	
    private static final String TAG = "ContentListActivity";
    /**
     * Registered with ItemsDataCache in onStart and unregistered in onDestroy; its callback posts
     * UI work instead of touching views itself.
     */
    private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();
    private NavigatorLayout mHeader;
    private SlidingPanel mPanel;
    private DrawerView mDrawerView;
    /**
     * Group last handled by onGroupChanged; while it is still empty, the first change skips saving
     * a previous group's items.
     */
    private String mGroupId = "";
    private AppSettings mSettings = null;
    private ItemsDataCache mItemsCache = null;
    private ContentViewGroup mContentLayout;
    private ContentAdapter mContentAdapter;
    /**
     * Index of the expanded group in the visible list, or -1 for none; restored from the saved
     * bundle and reset by onNewIntent. mListPosition is the row to scroll to, and -1 means scroll
     * to the group row instead.
     */
    public int mGroupPosition = -1;
    public int mListPosition = -1;
 
    protected Runnable mUpdateTitle = new Runnable()
    {
        public void run()
        {
            resetTitle();
        }
    };
 
    public ContentListActivity()
    {
    	setActivityLayoutId(R.layout.content_list_activity);
 
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	mHeader = (NavigatorLayout) findViewById(R.id.header);
    	mPanel = (SlidingPanel) findViewById(R.id.sliding_panel);
    	mPanel.setInterpolator(new BounceInterpolator(EasingType.Type.OUT));
    	
    	mDrawerView = (DrawerView) findViewById(R.id.category_list);
    	mDrawerView.setOnItemClickListener(drawerOnClickListener);
    	
    	Button moreCategories = (Button)findViewById(R.id.more_categories);
    	moreCategories.setOnClickListener(onClickMoreCategories);
    	
    	View bottomBar = findViewById(R.id.bottom_bar);
    	AppSettings settings = AppSettings.getInstance(getApplication()); 
    	// GONE removes the bottom bar from layout entirely, not just from view.
    	if (!settings.getIsBrowseable())
    	{
    		bottomBar.setVisibility(View.GONE);
    	}
    	// Restored positions are replayed only when onStart builds a fresh adapter, which is the
    	// case after a recreation.
    	if (savedInstanceState != null)
    	{
    		mGroupPosition = savedInstanceState.getInt("GroupPosition");
    		mListPosition = savedInstanceState.getInt("ListPosition");
    	}
    	
    	mContentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
    	
    	GroupDataCache.getInstance().resetNotifications();
    }
    
    protected void onNewIntent (Intent intent) 
    {
    	super.onNewIntent(intent);
    	// A new intent forgets the remembered expansion, so the next rebuild doesn't reopen a
    	// group from the old intent.
    	mGroupPosition = -1;
    	mListPosition = -1;
    }
 
    @Override
    protected void onStart()
    {
    	super.onStart(); 
	    mSettings = AppSettings.getInstance(getApplication());
	    mItemsCache = ItemsDataCache.getInstance();
	    mItemsCache.registerDataSetObserver(mDataChangeListener);
	    
	    mDrawerView.init();
	    
	    // The first start after creation, or after onDestroy nulled the adapter, builds all
	    // screens and jumps to the stored top bookmark. Later starts only invalidate the visible
	    // list so that it redraws with current data.
	    if (mContentAdapter == null)
	    {
	    	String groupId = AppSettings.getInstance(getApplication()).getTopBookmark();
	    	mContentAdapter = new ContentAdapter(this);
		    mContentLayout.setAdapter(mContentAdapter);
		    mHeader.setGroupChangedListener(this);
		    mContentLayout.setViewChangeListener(this);
		    // Header and screen are both positioned on the stored top bookmark so they start out
		    // in agreement.
		    mHeader.setTopGroup(groupId);
		    mContentLayout.setCurrentScreen(mContentAdapter.getCategoryIndex(groupId));
		    
		    if (mGroupPosition >= 0)
		    {
		    	expandGroup();
		    }
	    	
	    }
	    else
	    {
	    	ContentListLayout layout = getContentView();
	    	ContentListAdapter adapter = null;
	    	if (layout != null)
	    		adapter = layout.getAdapter();
		    if (adapter != null)
		    {
		    	adapter.notifyDataSetInvalidated();
		    }
	    }
	    
	    refreshContent();
    }
    
    /**
     * Toggles the group at mGroupPosition in the visible list, then scrolls. When a row is known,
     * it scrolls to mListPosition at 100 pixels from the top; otherwise it scrolls to the group
     * row at 1 pixel from the top. For example, mGroupPosition 3 with mListPosition -1 puts row 3
     * one pixel below the top.
     */
    protected void expandGroup()
    {
    	ContentListAdapter adapter = getContentView().getAdapter();
    	if (adapter != null)
		     adapter.ToggleGroupItem(mGroupPosition);
    	if (mListPosition >= 0)
    	{
    	    getContentView().setSelectionFromTop(mListPosition, 100);
    	}
    	else
    	{
    	    getContentView().setSelectionFromTop(mGroupPosition, 1);
    	}
    }
 
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Persists the items cache, then detaches the observer and clears the screens. Nulling
    	// mContentAdapter makes the next onStart rebuild from scratch.
    	ItemsDataCache.SaveToCache();
    	mItemsCache.unregisterDataSetObserver(mDataChangeListener);
    	mContentLayout.removeAllViews();
    	mContentAdapter = null;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	getContentView();
    	outState.putInt("GroupPosition", mGroupPosition);
    	outState.putInt("ListPosition", mListPosition);
    }
    
    /**
     * Called when the content layout settles on a screen. If that screen's list belongs to a
     * bookmark other than the stored top bookmark, it becomes the top bookmark and the header
     * moves to match. Non-list screens, lists without a bookmark id and unchanged groups are
     * ignored.
     */
    public void onFinishedScroll(View v)
    {
    	ContentListAdapter adapter = null;
    	if (v instanceof ContentListLayout)
    		adapter = ((ContentListLayout)v).getAdapter();
    	if (adapter != null)
    	{
    		String groupId = adapter.getBookmarkId();
    		Context context = this.getBaseContext();
    		if (groupId != null && !groupId.equals(AppSettings.getInstance(context).getTopBookmark()))
            {
    			mItemsCache.setTopBookmark(context,groupId, false);
    			mHeader.setTopGroup(groupId);    			
            }
    	}
    }
 
    /**
     * Called by the header when its group changes. It first saves each bookmark item of the
     * previously handled group, whose contents are expanded to a comma-separated id list. If the
     * new group differs from the stored top bookmark, it then stores it and moves the content
     * layout to that group's screen. It returns early until onStart has loaded mSettings.
     */
    public void onGroupChanged(String newGroup, ChangeDirection dir)
    {
    	Configuration.setApplicationContext(this);
    	if (mSettings == null)
    		return;
    	
    	if (!mGroupId.equals(""))
    	{
    		
	        String bContent = GroupDataCache.getInstance().expandItemsToStringContents(mGroupId);
	        String [] arItems = bContent.split(",");
	        if (arItems.length > 0)
	        {
	        	for (String bId : arItems)
	            {
	                BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bId);
	                if (bItem != null)
	                    bItem.SaveBookmarkItem();
	            }
	        }
    	}
    	Context context = this.getBaseContext();
    	
    	if (!newGroup.equals(AppSettings.getInstance(context).getTopBookmark()))
        {
			mItemsCache.setTopBookmark(context, newGroup, false);
			int contentScreen = mContentAdapter.getCategoryIndex(newGroup);
			int currentScreen = mContentLayout.getCurrentScreen();
			// setCurrentScreen is skipped when the layout is already on the target screen.
			if (currentScreen != contentScreen)
				mContentLayout.setCurrentScreen(contentScreen);
        }
    	
    	// The group is recorded even when it was already the top bookmark, so its items are saved
    	// on the next change.
    	mGroupId = newGroup;
    }
    
 
    /**
     * Chooses its path by asking GroupDataCache, at callback time, whether the group structure was
     * modified; either way the work is posted to mHandler.
     */
    class LocalDataChangedListener extends DataChangedListener
    {
 
        @Override
        public void onChanged()
        {
        	if (GroupDataCache.getInstance().isStructureModified())
        	{
        		// Groups were added or removed, so the header's available items are refreshed, all
        		// screens are dropped and the adapter's items are rebuilt. Header and screens are
        		// then repositioned on the stored top bookmark, and any remembered expansion is
        		// replayed.
        		mHandler.post(new Runnable()
        		{
					public void run()
					{
						if (mHeader != null)
						{
							mHeader.getAdapter().updateAvailableItems();
							mHeader.getAdapter().notifyOnChanged();
						}
						
						if (mContentLayout != null)
						{
							mContentLayout.removeAllViews();
						}
						
						mContentAdapter.updateAvailableItems();
						
						String groupId = AppSettings.getInstance(getApplication()).getTopBookmark();
				    	if (mHeader != null)
				    		mHeader.setTopGroup(groupId);
				    	mContentLayout.setCurrentScreen(mContentAdapter.getCategoryIndex(groupId));
						
					    if (mGroupPosition >= 0)
					    {
					    	expandGroup();
					    }
					}
        		});
        		
        	}
        	else
        	{
            	// Only item contents changed, so the visible screen's list adapter reloads its
            	// items and redraws; other screens are left as they are.
            	mHandler.post(new Runnable()
                {
					public void run()
					{
						ContentListLayout layout = getContentView();
				    	ContentListAdapter adapter = null;
				    	if (layout != null)
				    		adapter = layout.getAdapter();
						
						if (adapter != null)
	            		{
	            			adapter.refreshItemAdapter();
	            			adapter.notifyDataSetChanged();
	            		}
					}
                });
        	}
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Back from the add-symbols screen, the visible list is re-initialised with the last
    	// stored completion code and redrawn; the result code is not consulted.
    	if (requestCode == DIALOG_ADD_SYMBOLS)
        {
        	ContentListLayout hView = (ContentListLayout) mContentLayout.getCurrentScreenView();
		    if (hView != null)
		    {
		    	hView.getAdapter().notifyDataSetInvalidated();
			    hView.getAdapter().initAdapter(mCompletionCode);
			    hView.invalidateViews();
		    } 
        }
    }
    
    /** 
	 * Click listener for the category drawer; closes the panel and selects the clicked group.
	 */
	AdapterView.OnItemClickListener drawerOnClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			DrawerAdapter adapter = mDrawerView.getAdapter();
			Object o = adapter.getItem(position);
			// setOpen toggles the panel for any clicked row. Only a GroupListItem with a non-empty
			// Id changes the group, and it does so through the header.
			mPanel.setOpen(!mPanel.isOpen(),false);
			if (o != null)
			{
				String groupId = "";
				if (o instanceof GroupListItem)
					groupId = ((GroupListItem)o).Id;
				if (!groupId.equals(""))
					mHeader.setTopGroup(groupId);
			}
		}
	};
 
	/**
	 * Toggles the drawer, then opens BrowseActivity.
	 */
	View.OnClickListener onClickMoreCategories = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
        	mPanel.setOpen(!mPanel.isOpen(),false);
    		Intent intent = new Intent(ContentListActivity.this, BrowseActivity.class);
    		startActivity(intent);
        }
   };
 
   	/**
   	 * Returns the current screen as a ContentListLayout, or null when the current screen is
   	 * another kind of view or there is none.
   	 */
   	@Override
    public ContentListLayout getContentView() 
   	{
   		View view = mContentLayout.getCurrentScreenView();
   		if (view instanceof ContentListLayout)
   			view = (ContentListLayout)view;
   		else
   			view = null;
   		
   		return (ContentListLayout)view;
    }
    
    /**
     * Stores the completion code so onActivityResult can reuse it. Then, on the UI thread, it
     * clears the in-progress flag, hides progress and re-initialises the visible list with that
     * code.
     */
    @Override
    public void onFinishedProgress(MppServerBase ps, final int completionCode)
    {
    	mCompletionCode = completionCode;
		runOnUiThread(new Runnable() {
			public void run() {
				mUpdateInProgress = false;
				hideProgress();
				ContentListLayout hView = (ContentListLayout)mContentLayout.getCurrentScreenView();
				if (hView != null)
				{
					hView.getAdapter().initAdapter(mCompletionCode);
					hView.invalidateViews();
				}
			}
		});
    }
}
