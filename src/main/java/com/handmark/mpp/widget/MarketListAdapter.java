/*
 * List adapter for market bookmarks, built on BaseItemsAdapter. updateAvailableItems adds two
 * action rows for stock bookmarks and then calls insertAds. getView draws currency, commodity and
 * stock or market stories, plus action items, each with its own layout, and reuses convertView
 * only when its root id matches that layout. Anything else goes to the base class. Tapping a
 * change field updates the app-wide change mode and calls onChange.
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
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;

public class MarketListAdapter extends BaseItemsAdapter {

	private static final String TAG = "mpp:MarketListAdapter";
	
	
	/**
	 * Every row reports the same view type, so the list may hand back a recycled view of any
	 * layout; getView checks the root id before reusing it.
	 */
	public int getItemViewType(int position) {
		return MARKET_VIEW;
	}

	public MarketListAdapter(Context ctx, String bid, BaseAdapter pAdapter) {
	  super(ctx, bid, pAdapter);
	}


  public void updateAvailableItems(boolean bRefreshData) {
    // Base items are loaded first, then the action rows are appended, and insertAds runs last on
    // the list that already includes them.
    super.updateAvailableItems( bRefreshData);
    //handle action items
    Bookmark bmark = GroupDataCache.getInstance().getBookmarkById( mBookmarkId);
    // getBookmarkById must return a bookmark for mBookmarkId, since it is dereferenced at once.
    if ( bmark.isStock()) {
      ListActionItem actionAdd = new ListActionItem("ActionAddSymbol",
          mContext.getResources().getString(R.string.addstocks), R.drawable.add_action_item);
      mItems.add(actionAdd);
      mItems.add(new ListActionItem("ActionManageStocks",
          mContext.getResources().getString(R.string.managemystocks), R.drawable.more));
    }
    insertAds();
  }

  @Override
  public boolean isEnabled(int position) {
    Object item = getItem(position);
	if (item instanceof AdvertisingCache.AdvertisingItem) {
	  AdvertisingCache.AdvertisingItem ad = (AdvertisingCache.AdvertisingItem) item;
	  return ad.AdImageClickUrl.length() > 0;
	}
    return true;
  }
  
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = null;
		Object item = getItem(position);

		// A null item is only logged; it matches none of the branches below and falls through to
		// super.getView.
		if (item == null)
			Log.e(TAG, "item at position[" + position + "] is NULL");

		
		if (item instanceof Story) {
			Story nItem = (Story) item;
			
			
			if (nItem.isCurrency())	{
				
				// Reused only if the recycled root is a currency row; otherwise a fresh currency
				// layout is inflated.
				if (convertView != null && convertView.getId() == R.id.currency_layout) 
					 newView = convertView;				
				else 
					 newView = mLayoutInflater.inflate(R.layout.currency, null); 
				
				TextView tView = (TextView) newView.findViewById(R.id.item_rate); 	
				tView.setText(nItem.getPrice());

				tView = (TextView) newView.findViewById(R.id.item_descr); 	
				tView.setText(nItem.getCurrencyDesc());

				tView = (TextView) newView.findViewById(R.id.item_currency); 	
				tView.setText(nItem.getToCurrency());

			} 
			else {
				if (nItem.isCommodity()) {
					
					if (convertView != null && convertView.getId() == R.id.commodity_layout) 
						newView = convertView;					
					else 
						newView = LayoutInflater.from(this.mContext).inflate(R.layout.commodity, null); 

					TextView tView = (TextView) newView.findViewById(R.id.item_name); 
					tView.setText(nItem.getCommodityName());

					tView = (TextView) newView.findViewById(R.id.item_desc); 	 

					tView.setText(nItem.getCommodityDesc());

					tView = (TextView) newView.findViewById(R.id.item_price); 
					tView.setText(nItem.getCommodityPrice());

				} 
				else {
					if (nItem.isStock() || nItem.isMarket()) {
						
						if (convertView != null && convertView.getId() == R.id.market_layout) 
							newView = convertView;		
						else 
							newView = LayoutInflater.from(this.mContext).inflate(R.layout.market, null); 
						
						TextView tView = (TextView) newView.findViewById(R.id.item_symbol); 	
						tView.setText(nItem.getSymbol());
						
						tView = (TextView) newView.findViewById(R.id.item_company); 	
						tView.setText(nItem.getCompanyName());
						
						tView = (TextView) newView.findViewById(R.id.item_price); 	
						tView.setText(nItem.getPrice());
						
						tView = (TextView) newView.findViewById(R.id.item_change);
					    // The change field has its own click handler, so tapping it switches the
					    // display mode instead of selecting the row.
					    tView.setOnClickListener(mOnClickChange);
					    
					    // Mode 0 shows the percent change, and any other value shows the absolute
					    // change.
					    if ( AppSettings.getInstance( mContext.getApplicationContext()).getMarketChangeMode() == 0)
						  tView.setText(nItem.getPercentChange());
					    else
						  tView.setText(nItem.getChange());
					    
						// Background follows the direction: -1 down, 0 unknown, 1 up; any other
						// value leaves a recycled view's old background in place.
						switch (nItem.getChangeDir()) {
							case -1:
								tView.setBackgroundResource(R.drawable.change_down);
								break;
							case 0:
								tView.setBackgroundResource(R.drawable.change_unk);
								break;
							case 1:
								tView.setBackgroundResource(R.drawable.change_up);
								break;
							default:
						}
					}
				}
			}		
		} else {
			if (item instanceof ListActionItem) {
				ListActionItem aItem = (ListActionItem) item;

				if (convertView != null && convertView.getId() == R.id.action_item) 
					 newView = convertView;
				else 
					 newView = LayoutInflater.from(mContext).inflate(R.layout.action_item, null);

				ImageView iView = (ImageView) newView.findViewById(R.id.icon); 
				iView.setImageResource(aItem.IconId);
				

				TextView tView = (TextView) newView.findViewById(R.id.label); 	
				tView.setText(aItem.Label);

			}
		}
		if (newView == null)
			newView = super.getView(position, convertView, parent);		
		return newView;
	}
	
	View.OnClickListener mOnClickChange = new View.OnClickListener()	{
		public void onClick(View arg0) {
			// Stores the new change mode, then calls the inherited onChange so the rows can be
			// redrawn with the other value.
			AppSettings.getInstance( mContext.getApplicationContext()).setMarketChangeMode();
			onChange();
		}
	};
}
