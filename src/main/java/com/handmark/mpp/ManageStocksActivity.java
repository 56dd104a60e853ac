/*
 * Lets the user pick stock symbols to drop from a stock group and then refreshes that group from
 * the server. onCreate reads the group id from the "StocksGrp" extra and fills ManageAdapter from
 * ItemsDataCache. Each checkbox click adds or removes its row's symbol in removesymbols and turns
 * the remove button on or off. The remove button deletes each chosen symbol from the cache and
 * then runs MppRSSStocks on a new thread. That thread reports back through mHandler, which posts
 * mStartProgressTask (show dialog 1) and then mFinishedProgressTask (dismiss it, show a toast,
 * finish the activity).
 */
package com.handmark.mpp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.widget.BaseCustomListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ManageStocksActivity extends BaseActivity
{
	/**
	 * Built with the no-argument Handler constructor while the activity is being created, so the
	 * posted Runnables run on the thread that built the activity, not on the MppRSSStocks thread.
	 */
	private final MyHandler mHandler = new MyHandler();
	private ManageAdapter mAdapter;
	
	/**
	 * Symbols whose checkboxes are ticked. getView reads it to restore checkbox state, and the
	 * remove button walks it; an unchecked symbol is taken out again with remove().
	 */
	protected ArrayList<String>	removesymbols = new ArrayList<String>();
	private String myStocksGrp = "";
	
	public ManageStocksActivity()
	{
		super();
		// The layout id is set in the constructor so that it is already in place when onCreate
		// runs.
		setActivityLayoutId(R.layout.manage_stocks);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitleText(R.string.managemystocks);
		
		Button btn = (Button)findViewById(R.id.stocks_cancel);
		if (btn != null)
		{
			btn.setOnClickListener(mOnClickCancel);
		}
		
		btn = (Button)findViewById(R.id.stocks_removeselected);
		if (btn != null)
		{
			btn.setOnClickListener(mOnClickRemoveSelected);
			// Starts disabled; mOnClickCheckbox enables it only while removesymbols is non-empty.
			btn.setEnabled(false);
		}
		
		Intent intent = getIntent();
		// Must run before the adapter is built on the next lines, because ManageAdapter's
		// constructor calls UpdateContent, which looks up stories by myStocksGrp.
		myStocksGrp = intent.getStringExtra("StocksGrp");
		
		ListView vList = (ListView)findViewById(R.id.listview);
		mAdapter = new ManageAdapter(this);
		vList.setOnItemClickListener(myOnClickListener);
		vList.setAdapter(mAdapter);
	}

	/**
	 * Posted by MyHandler.onStartProgress; showDialog(1) has onCreateDialog build the progress
	 * dialog.
	 */
	private final Runnable mStartProgressTask = new Runnable()
	{
		public void run() 
		{
			showProgress();
			showDialog(1);			
		}
	};
	
	/**
	 * Posted by MyHandler.onFinishedProgress whatever its error code is, so the activity always
	 * closes after the refresh, showing the same toast either way.
	 */
	private final Runnable mFinishedProgressTask  = new Runnable()
	{
		public void run() 
		{
			dismissDialog(1);
			hideProgress();
			
			Toast.makeText(	ManageStocksActivity.this, 
							getResources().getText(R.string.stockupdatefinished), 
							Toast.LENGTH_SHORT).show();
			
			ManageStocksActivity.this.finish();			
		}
	};
	
	/**
	 * The id is ignored, so every dialog id gets the same indeterminate progress dialog; because
	 * it cannot be cancelled, the user waits until mFinishedProgressTask dismisses it.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = new ProgressDialog(ManageStocksActivity.this);
		progressDialog.setMessage(getResources().getText(R.string.updatingstocks));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	
	/**
	 * Gets callbacks from the refresh thread. Only start and finish do anything; they post to the
	 * activity's thread because the UI may only be touched there.
	 */
	private class MyHandler extends Handler implements ISupportProgress
	{

		@Override
		public void onStartProgress(MppServerBase server) {
			post(mStartProgressTask);
		}

		@Override
		public void onResetProgress() {
		}

		@Override
		public void onDownloadProgress(int percentDone) {
		}

		@Override
		public void onParsingProgress(int percentDone) {
		}

		@Override
		public void onFinishedProgress(MppServerBase server, int nErrorCode) {
			post(mFinishedProgressTask);
		}

		@Override
		public void onCommandCompleted(MppServerBase server) {
		}
		
	}
	
	View.OnClickListener mOnClickCancel = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {
        	ManageStocksActivity.this.finish();
        }
  	};
  	
	View.OnClickListener mOnClickRemoveSelected = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {
        	// The cache is changed before the server refresh starts, so the symbols are gone
        	// locally even while the refresh is still running.
        	int count =  removesymbols.size();
    	
        	if (count > 0)
        	{
        		for (int i=0; i<count; i++)
        		{
        			ItemsDataCache.getInstance().removeMyStocksItem(removesymbols.get(i));
        		}
        		
        		// mHandler is passed as the progress listener, which is how the start and finish
        		// Runnables get triggered.
        		MppRSSStocks ps = new MppRSSStocks(mHandler, myStocksGrp);
    			Thread t = new Thread(ps);
    			t.start();
        	}	
        }
  	};
  	
    
	AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
        	// The item is fetched and thrown away; tapping a row does nothing beyond this.
        	mAdapter.getItem(position);
        	
		}
	};
	
	class ManageAdapter extends BaseCustomListAdapter
	{
		private Context	mContext = null;

		public ManageAdapter(Context ctx)
		{
			super();
			mContext = ctx;
			UpdateContent();
		}
		
		/**
		 * Rebuilds the list from the stories of the stock bookmark, which the cache keeps under
		 * the bookmark's own id.
		 */
		private void UpdateContent()
		{
			mItems.clear();
			List<Story> items = ItemsDataCache.getInstance().getStoriesForBookmarkItem(myStocksGrp);
			mItems.addAll(items);
			internalOnChanged();
		}
		
		/**
		 * Returns the index of the item, matched with equals(), or -1 when absent; the list is
		 * scanned twice, once by contains and once by indexOf.
		 */
		public int getItemPosition(Object object) 
		{
			if (mItems.contains(object))
				return mItems.indexOf(object);
			return -1;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 1; // regardless of item viewType, always return 1 view type
						// (layout is the same for all types)
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			Object obj = getItem(position);
			View newView = null;
			
			if (obj instanceof Story)
			{
				// A recycled row is reused only if its id is stock_item_layout; otherwise
				// manage_symbol is inflated. Items that are not Story objects get a null view.
				if (null != convertView && convertView.getId() == R.id.stock_item_layout)
					newView = convertView;
				else newView = LayoutInflater.from(mContext).inflate(R.layout.manage_symbol, null);
				
				Story story = (Story)obj;
				
				TextView tv = (TextView)newView.findViewById(R.id.item_symbol);
				tv.setText(story.getSymbol());
				
				TextView company = (TextView)newView.findViewById(R.id.item_company);
				company.setText(story.getCompanyName());
				
				CheckBox cb = (CheckBox)newView.findViewById(R.id.item_selection);
				// The checked state is always set from removesymbols because a recycled row still
				// carries the checkbox state of the row it showed before.
				cb.setOnClickListener(mOnClickCheckbox);
				
				if (ManageStocksActivity.this.removesymbols.contains(story.getSymbol()))
				{
					cb.setChecked(true);
				}
				else
				{
					cb.setChecked(false);
				}
			}
				
			return newView;
		}
	
		View.OnClickListener mOnClickCheckbox = new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
                CheckBox cb = (CheckBox)v;
        		
        		// The symbol is read from item_symbol in the checkbox's direct parent, so the
        		// layout must keep both views under the same parent.
        		View parent = (View)cb.getParent();
        		TextView tv = (TextView)parent.findViewById(R.id.item_symbol);
        		String	symb = tv.getText().toString();
        		
        		if (cb.isChecked())
	        	{
	        		ManageStocksActivity.this.removesymbols.add(symb);
        		}
        		else 
        		{
        			ManageStocksActivity.this.removesymbols.remove(symb);
        		}
        		
        		// This findViewById belongs to the activity. Example: tick two symbols, then
        		// untick one; the size is 1, so the button stays enabled.
        		Button delbtn = (Button)findViewById(R.id.stocks_removeselected);
        		boolean enabled = ManageStocksActivity.this.removesymbols.size() > 0;
        	
        		if (delbtn != null)
        		{
        			delbtn.setEnabled(enabled);
        		}			
	        	
	        }
	  	};
	  	
	}
}
