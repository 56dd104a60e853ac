/*
 * Shows the editions listed in Configuration and switches the app to the one the user taps. When
 * started with "InitialSetup", a tap only stores the edition and returns RESULT_OK. Otherwise it
 * also clears the root token, starts an MppRSS refresh on a new thread and shows a progress
 * dialog. MyHandler.onFinishedProgress then dismisses the dialog on the UI thread and returns
 * RESULT_OK. The "UseRegions" extra changes the title texts.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Edition;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseCustomListAdapter;

public class SelectEditionActivity extends Activity 
{
	private ProgressDialog mProgressDialog;
	private final MyHandler mHandler = new MyHandler();
	
	EditionsAdapter mAdapter = null;
	boolean mUseRegions = false;
	/**
	 * When true, a tap skips the server refresh and the activity closes at once.
	 */
	boolean mInitialSetup = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_edition);       
                
        mUseRegions = getIntent().getBooleanExtra("UseRegions", false);
        mInitialSetup = getIntent().getBooleanExtra("InitialSetup", false);
        
        // Only the title text depends on this flag; the list is filled the same way in both modes.
        if (mUseRegions)
        {
        	((TextView)findViewById(R.id.dialog_title)).setText(R.string.select_your_region);
        }
        
        mAdapter = new EditionsAdapter(this, mUseRegions);
        ListView lView = ((ListView)findViewById(R.id.content));
        lView.setOnItemClickListener(itemClickListener);
        lView.setAdapter(mAdapter);      
	}
    
    class EditionsAdapter extends BaseCustomListAdapter
    {
		Context mContext = null;
		
		public EditionsAdapter(Context ctx, boolean bUseRegions)
		{
			// The list is filled once, in Configuration's index order, when the adapter is built;
			// it is not reloaded later.
			int count = Configuration.getEditionSelectionCount();
			for (int i=0; i<count; i++)
			{
				Edition item = Configuration.getEditionSelection(i);
				mItems.add(item);
			}
			mContext = ctx;
		}
		
		@Override
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Edition edition = (Edition)getItem(position);
			TextView newView = null;
			// Any recycled TextView is reused with the styling it got when it was created; only
			// the text is set on each call.
			if (null != convertView && convertView instanceof TextView)
				newView = (TextView)convertView;
			else
			{
				newView = new TextView(mContext);
				newView.setTextSize(18);
				// The row height and left padding are passed through Utils.getPixels, with 42 and
				// 20 respectively.
				newView.setHeight(Utils.getPixels(mContext, 42));
				newView.setGravity(Gravity.CENTER_VERTICAL);
				newView.setPadding(Utils.getPixels(mContext, 20), 0, 0, 0);
				
				int color = mContext.getResources().getColor(R.color.primary_color);
				newView.setTextColor(color);
			}
			newView.setText(edition.Label);
			
			return newView;
		}
    }
    
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id)
        {
        	Edition edition = (Edition)mAdapter.getItem(position);
        	// The edition is stored before the branch, so both the refresh path and the
        	// initial-setup path use the new locale.
        	Configuration.setEdition(edition.locale);
        	if (!mInitialSetup)
        	{
        		// The root token is cleared before the refresh starts, so the refresh does not run
        		// with the token of the previous edition.
        		AppSettings.getInstance(SelectEditionActivity.this).setRootToken("");
        		MppRSS ps = new MppRSS(mHandler, null, null, -1, true);
        		Thread t = new Thread(ps);
        		t.start();
        		// The dialog can be cancelled, but that only hides it; the thread keeps running
        		// and onFinishedProgress still closes the activity.
        		showProgressDialog();        		
        	}
        	else
        	{
        		setResult(RESULT_OK, new Intent());
        		SelectEditionActivity.this.finish();
        	}
        }
	};
	
	private ProgressDialog showProgressDialog()
	{
		// The dialog is built once and reused on later calls; its title depends on whether regions
		// are in use.
		if (null == mProgressDialog)
		{
			int titleid = R.string.select_edition_title;
			
			if (mUseRegions)
				titleid = R.string.select_region_title;
				
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(titleid);
			dialog.setMessage(getResources().getString(R.string.select_edition_progress));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}
	
	private void dismissProgressDialog()
	{
		try
		{
			if (mProgressDialog != null) mProgressDialog.dismiss();
		}
		catch (IllegalArgumentException iae)
		{
			// ignored: the dialog may already be detached from its window
		}
	}
	
	private class MyHandler extends Handler implements ISupportProgress
	{

		@Override
		public void onStartProgress(MppServerBase server) {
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
			// This callback can arrive on the refresh thread, so the dialog and the finish are
			// moved to the UI thread. The error code is ignored and RESULT_OK is returned either
			// way.
			runOnUiThread(new Runnable() {
				public void run()
				{
					dismissProgressDialog();
					setResult(RESULT_OK, new Intent());
					SelectEditionActivity.this.finish();
	            }
			});
		}

		@Override
		public void onCommandCompleted(MppServerBase server) {
		}
	};

}
