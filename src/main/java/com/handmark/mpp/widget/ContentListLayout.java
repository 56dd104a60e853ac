/*
 * A vertical list of stories, group headers, ads and action rows, backed by a ContentListAdapter
 * that initialize creates and attaches. initialize must run before setBookmarkId, getAdapter or
 * any tap; until then setBookmarkId does nothing and getAdapter returns null. Long presses inflate
 * a context menu chosen by the kind of Story pressed, and taps are routed by item class to
 * grouping, detail, ad or action handling. Taps also write the selected list and group positions
 * into the hosting ContentListActivity.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.ManageStocksActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.ContentUtils;

public class ContentListLayout extends ListView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

	/**
	 * Set only by initialize; each call replaces the previous adapter.
	 */
	private ContentListAdapter mAdapter;
	protected boolean mUpdateInProgress = false;
	public String mLastCategory = "";

	public ContentListLayout(Context context) {
		this(context, null);
	}

	public ContentListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The list takes its content's width and fills the height of a LinearLayout parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(params);
		// The list registers itself for both callbacks, so onCreateContextMenu and onItemClick
		// below receive events for its own rows.
		this.setOnCreateContextMenuListener(this);
		this.setVerticalScrollBarEnabled(true);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOnItemClickListener(this);
	}

	/**
	 * Get the Adapter
	 * 
	 * @return the Adapter
	 */
	@Override
	public ContentListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Create the adapter for the given top-level bookmark and attach it to the list
	 * 
	 * @param toplevel
	 *            top-level bookmark id
	 */
	public void initialize(String toplevel, int count, int itemcount) {
		mAdapter = new ContentListAdapter(this.getContext(), toplevel);
		setAdapter(mAdapter);
	}

	/**
	 * Get the last category the list was fetching data for
	 * 
	 * @return the last category
	 */
	public String getLastCategory() {
		return mLastCategory;
	}

	/**
	 * Set the bookmark to fetch data for
	 * 
	 * @param bookmarkId
	 *            the bookmark id
	 */
	public void setBookmarkId(String bookmarkId) {
		// The fixed 200 is passed along with the id.
		if (mAdapter != null)
			mAdapter.initAdapter(bookmarkId, 200);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu);

		// Only a ListView source is handled, and its menuInfo is then taken as an
		// AdapterContextMenuInfo whose position indexes that list's adapter.
		if (v instanceof ListView) {

			AdapterContextMenuInfo mInfo = (AdapterContextMenuInfo) menuInfo;
			ListView vList = (ListView) v;
			Object item = vList.getAdapter().getItem(mInfo.position);
			
			// Group headers, ads and action rows get no menu entries.
			if (item instanceof Story)
			{
				Story nItem = (Story) item;
				Context ctx = getContext();
				Activity activity = (Activity) ctx;
				MenuInflater inflater = activity.getMenuInflater();
				// The checks run in a fixed order (currency, commodity, stock, then market), so an
				// item flagged both stock and currency gets the currency menu.
				if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency())
				{
					if (nItem.isCurrency())
					{
						inflater.inflate(R.menu.currency_context_menu, menu);
						menu.setHeaderTitle(nItem.getCurrencyDesc());
					}
					else if (nItem.isCommodity())
					{
						inflater.inflate(R.menu.commodity_context_menu, menu);
						menu.setHeaderTitle(nItem.getCommodityDesc());
					}
					else if (nItem.isStock())
					{
						inflater.inflate(R.menu.stock_context_menu, menu);
						menu.setHeaderTitle(nItem.getCompanyName());
					}
					else
					{
						inflater.inflate(R.menu.indicie_context_menu, menu);
						menu.setHeaderTitle(nItem.getCompanyName());
					}
					// For finance items the share entry depends only on the link being non-empty,
					// not on Configuration.shareEnabled.
					if (((Story)item).Link.equals(""))
						menu.removeItem(R.id.share_stock);
				} 
				else if (nItem.isPhoto()) 
				{
					inflater.inflate(R.menu.photos_context_menu, menu);
					menu.setHeaderTitle(nItem.Title);
					// The menu layout holds both save and remove entries; dropping the one that
					// doesn't match Saved leaves exactly one.
					if (nItem.Saved)
						menu.removeItem(R.id.save_story);
					else
						menu.removeItem(R.id.remove_story);
					if (((Story)item).Link.equals("") || !Configuration.shareEnabled())
						menu.removeItem(R.id.share_story);
				} 
				else if (nItem.isStore()) 
				{
					inflater.inflate(R.menu.store_context_menu, menu);
					menu.setHeaderTitle(nItem.Title);
					if (((Story)item).Link.equals("") || !Configuration.shareEnabled())
						menu.removeItem(R.id.share_story);
				} 
				else 
				{
					inflater.inflate(R.menu.headlines_context_menu, menu);
					menu.setHeaderTitle(nItem.Title);
					if (!nItem.HasVideo) {
						menu.removeItem(R.id.playvideo);
					}
					// The same pairing as for saving: only the read or the unread entry stays,
					// matching the story's current state.
					if (nItem.getIsStoryRead())
						menu.removeItem(R.id.mark_item_read);
					else
						menu.removeItem(R.id.mark_item_unread);
					if (nItem.Saved)
						menu.removeItem(R.id.save_story);
					else
						menu.removeItem(R.id.remove_story);
					if (((Story)item).Link.equals("") || !Configuration.shareEnabled())
						menu.removeItem(R.id.share_story);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		// The hosting context must be a ContentListActivity, or this cast throws.
		ContentListActivity activity = (ContentListActivity)getContext(); 
		
		Object item =  mAdapter.getItem(position);
		if (item instanceof GroupListItem)
		{
			// ToggleGroupItem returns the row to scroll to the top; -1 records that no story is
			// selected.
			setSelectionFromTop(mAdapter.ToggleGroupItem(position), 0);
			activity.mListPosition = -1;
		}
		else if (item instanceof Story)
		{
			activity.mListPosition = position;
			String bookmarkId = mAdapter.getItemsBookmark();
			Story story = (Story)item;
			if (story.isPhoto())
				ContentUtils.viewFullImages(view.getContext(), bookmarkId, ((Story) item).Id, mAdapter.getItemPosition(position), mAdapter.getContentItemsCount());
			else
				ContentUtils.viewItemDetail(item, getAdapter());
		}
		else if (item instanceof AdvertisingCache.AdvertisingItem)
		{
			ContentUtils.showAd(parent.getContext(), (AdvertisingCache.AdvertisingItem)item);
		}
		else if (item instanceof ListActionItem)
		{
			ListActionItem lItem = (ListActionItem)item;
			// Action rows are matched by fixed Id strings; any other Id does nothing.
			if (lItem.Id.equals("ActionAddSymbol"))
				ContentUtils.viewAddSymbol(getAdapter().getBookmarkId());
			else if (lItem.Id.equals("ActionManageStocks"))
				activity.startActivity(new Intent(activity, ManageStocksActivity.class).putExtra("StocksGrp", mAdapter.getItemsBookmark()));
		}
		
		// Runs for every kind of row, so the activity's group position is refreshed after each
		// tap.
		activity.mGroupPosition = mAdapter.getCurrentGroupPos();
	}    
}
