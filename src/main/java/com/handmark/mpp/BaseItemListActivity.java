/*
 * Abstract base for headline list screens, which provide their list through getContentView. RSS
 * fetches run on worker threads, either for more stories of the current bookmark or for a full
 * refresh when settings report stale data. Both paths check and set mUpdateInProgress so that only
 * one such fetch runs at a time. The class also handles the shared options menu and the per-story
 * context menu. Fetch results come back through the ISupportProgress callbacks: onStartProgress
 * shows the title progress icon, and onFinishedProgress clears the busy flag and reinitializes the
 * visible list on the UI thread.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentListAdapter;
import com.handmark.mpp.widget.ContentListLayout;
import com.handmark.mpp.widget.ContentViewGroup;

public abstract class BaseItemListActivity extends BaseActivity implements ISupportProgress {

	private static final String TAG = "mpp:BaseItemListActivity";
	private static final String SETTINGSXMLID = "SettingsXmlId";
	protected boolean mUpdateInProgress = false;
	protected boolean mUsesListHeaderView = false;
	
	/**
	 * Completion code of the last fetch, passed to the adapter's initAdapter; it starts at 200.
	 */
	protected int mCompletionCode = 200;
	
	@Override
	public void onLowMemory() {
		ItemsDataCache.getInstance().freeAllFullImages();
		super.onLowMemory();
	}

	public void getMoreStories() {
		if (!mUpdateInProgress) {
			// If there is no view, no adapter or an empty bookmark id, bid stays empty and no
			// fetch starts.
			String bid = "";
			ContentListLayout hlv = getContentView();
			if (hlv != null) {
				ContentListAdapter hla = hlv.getAdapter();
				if (hla != null) {
					bid = hla.getBookmarkId();
				}
			}

			if (bid.length() > 0) {
				// Every "F" character is removed from the bookmark's feed ids, so "F12" becomes
				// "12".
				String ids = GroupDataCache.getInstance().getFeedIds(bid).replace("F", "");
				MppRSS command = new MppRSS(this, ids, false);
				new Thread(command).start();
				// The flag is cleared only in onFinishedProgress. Until that callback runs, later
				// calls here and in refreshContent do nothing.
				mUpdateInProgress = true;
			}
		}
	}
    
    public void refreshContent() {
        // A refresh starts only when AppSettings reports stale data and no fetch is already
        // running.
        if (AppSettings.getInstance(this).isStale()) {
    		Log.i(TAG, "Application is stale");
    		if (!mUpdateInProgress) {
    			Runnable command = new MppRSS(this, null, null, -1, true);
    			new Thread(command).start();
    			mUpdateInProgress = true;
    		}
        } 
    }
	
	protected void onGotoCategories()
	{
	    Intent intent = new Intent(this, BrowseActivity.class);
	    startActivity(intent);
	}
	
	protected void onGotoSettings()
	{
	    Intent intent = new Intent(this, SettingsActivity.class);
    	intent.putExtra(SETTINGSXMLID, R.xml.settings );

    	startActivity(intent);
	}

	protected abstract ContentListLayout getContentView();
	
	/**
	 * 
	 * @param markread
	 * @param nItem
	 */
	protected void markStoryRead(boolean markread, Story nItem) {
		// The story's read flag is changed in place, and notifyDataSetChanged makes the list
		// redraw its rows.
		ContentListAdapter hla = getContentView().getAdapter();
		nItem.setStoryRead(markread);
		hla.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.headlines_options_menu, menu);
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.add_feed);
		if(menuItem != null)
			menuItem.setEnabled(Configuration.isMyFeedsEnabled());
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.refresh);

		// The refresh item is hidden for the "GSAVED" bookmark and shown for every other one. This
		// path, unlike getMoreStories, requires the content view and its adapter to be non-null.
		String bid = getContentView().getAdapter().getBookmarkId();
		
		if (menuItem != null) {
			if (bid.equals("GSAVED"))
				menuItem.setVisible(false);
			else
				menuItem.setVisible(true);
		}
		menuItem = menu.findItem(R.id.share_app);
		if(menuItem != null) {
			menuItem.setVisible(Configuration.shareEnabled());
		}
        
		menuItem = menu.findItem(R.id.more_apps);
		if(menuItem != null) {
			menuItem.setVisible(Configuration.isWapStoreEnabled());
		}
        
		menuItem = menu.findItem(R.id.get_all_stories);
		if(menuItem != null) {
			// Shown only when full stories are supported and AppSettings allows premium features.
			menuItem.setVisible(Configuration.isFullStorySupported() && AppSettings.getInstance(this).premiumFeaturesAllowed());
		}
        
		menuItem = menu.findItem(R.id.browse_feeds);
		if(menuItem != null) {
			menuItem.setVisible(AppSettings.getInstance(getApplication()).getIsBrowseable());
		}
        
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ContentListLayout hlv = getContentView();
		ContentListAdapter hla = hlv.getAdapter();
		// The bookmark id is passed to the Utils helpers that several menu actions call.
		String bookmarkId = hla.getBookmarkId();
	    Intent intent;
		switch (item.getItemId()) {
		/*
		 * For Options Menu
		 */
		case R.id.add_feed:
		    intent = new Intent(this, AddFeedActivity.class);
		    startActivity(intent);
			break;
		case R.id.refresh:
			getMoreStories();
			break;
		case R.id.more_apps:
			Utils.getMoreApps(this, bookmarkId);
			break;
		case R.id.feedback:
			Utils.SendFeedBack(this, bookmarkId);
			break;
		case R.id.share_app:
			Utils.ShareApp(this, bookmarkId);
			break;
		case R.id.get_all_stories:
		    intent = new Intent(this, BoardingCallActivity.class);
		    startActivity(intent);
			break;
		case R.id.browse_feeds:
			onGotoCategories();
			break;
		case R.id.settings:
			onGotoSettings();
			break;
		case R.id.help:
			Utils.showHelp(this, bookmarkId);
			break;
		case R.id.about:
		    intent = new Intent(this, AboutActivity.class);
		    startActivity(intent);
			break;
		}
		// Every item, handled here or not, is still passed to super, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		ContentListLayout view = getContentView();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position indexes the adapter. Only Story items are acted on; anything else goes
		// straight to super.
		Object oItem= view.getAdapter().getItem(info.position);
		
		if(oItem instanceof Story)
		{
			Story nItem = (Story)oItem;
			ContentListAdapter hla = getContentView().getAdapter();
			// The bookmark comes from getItemsBookmark here, while the options menu uses
			// getBookmarkId.
			String bookmarkId = hla.getItemsBookmark();
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			switch (item.getItemId()) {
			case R.id.view_details:
				ContentUtils.viewItemDetail(nItem, hla);
				break;
			case R.id.share_stock:
				Utils.ShareStory(this, nItem);
				break;
			case R.id.readitem:
				if(bookmark.isPhoto()) {
					// For photo bookmarks, the list position is mapped by getItemPosition to an
					// index among the content items, which viewFullImages receives together with
					// the item count.
					int idx = hla.getItemPosition(info.position);
					ContentUtils.viewFullImages(this, bookmarkId, nItem.Id, idx, hla.getContentItemsCount());
				}
				else {
					ContentUtils.viewItemDetail(nItem, hla);
				}
				break;
			case R.id.playvideo:
				{
					String url = nItem.getVideoUrl();
					// A story without a video URL does nothing.
					if (url != null) {
						Intent intent = new Intent();
						intent.setAction("com.handmark.mpp.Fierce.VIEW_VIDEO");
						intent.putExtra("media_url", url);
						startActivity(intent);						
					}
				}
				break;
			case R.id.share_story:
				Utils.ShareStory(this, nItem);
				break;
			case R.id.mark_item_read:
				markStoryRead(true, nItem);
				break;
			case R.id.mark_item_unread:
				markStoryRead(false, nItem);
				break;
			case R.id.save_story:
			// Saving and removing both go through SaveStory with the same arguments.
			case R.id.remove_story:
				ContentUtils.SaveStory(this, nItem, bookmarkId);
				break;
			case R.id.remove_stock:
				// The stock is removed from the cache, then the stocks for this bookmark are
				// fetched again on a worker thread; mUpdateInProgress is not touched.
				ItemsDataCache.getInstance().removeMyStocksItem(nItem.getSymbol());
				MppRSSStocks ps = new MppRSSStocks(this, bookmarkId);
				new Thread(ps).start();
				break;
			}
		}

		return super.onContextItemSelected(item);
		
	}
	
	@Override
	public void onStartProgress(MppServerBase item) {
		//
		// Sometimes we get in this call back on a worker thread, so we need to be sure to switch over
		// back to the UI
		//
		runOnUiThread(new Runnable() {
			public void run() {
				showProgress();
			}
		});
	}

	@Override
	public void onDownloadProgress(int percent) {
	}

	@Override
	public void onCommandCompleted(MppServerBase item) {
	}

	@Override
	public void onFinishedProgress(MppServerBase item, int completionCode) {
		
		// The code is stored on the calling thread and read later by the posted runnable.
		mCompletionCode = completionCode;
		
		runOnUiThread(new Runnable() {
			public void run() {
				mUpdateInProgress = false;
				hideProgress();
				
				// Only the screen currently shown in content_layout is reinitialized; if that view
				// is null, nothing more happens.
				ContentViewGroup screen = (ContentViewGroup)findViewById(R.id.content_layout);
				ContentListLayout hView = (ContentListLayout)screen.getCurrentScreenView();
				if(hView != null)
				{
					hView.getAdapter().initAdapter(mCompletionCode);
					hView.invalidateViews();
				}
			}
		});
	}

	@Override
	public void onParsingProgress(int percent) {
		
	}

	@Override
	public void onResetProgress() {
		
	}
}
