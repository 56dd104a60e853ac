/*
 * Lets the user pick a category for a newly placed widget, stores the choice and asks
 * UpdateService to draw it. onCreate first sets a cancelled result, so leaving the screen any
 * other way discards the placement. Users with no stored account name are sent to AccountSetup
 * instead. Tapping a list row with a non-empty group id saves the widget's settings, queues its
 * first update and returns RESULT_OK with the widget id.
 */
package com.handmark.mpp.Fierce;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.widget.WidgetConfigureAdapter;

public class WidgetConfigure extends BaseActivity {

	static final String TAG = "WidgetConfigure";
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Set only after a category has been saved; onStop reads it.
	 */
	boolean widgetConfigured = false;

	public WidgetConfigure()
	{
		super();
		setActivityLayoutId(R.layout.widget_configure);
	}
	
	@Override
	public void onStop()
	{
		if(!widgetConfigured)
		{   
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);                  
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
			if (info != null) {
				String providerName = info.provider.getClassName();
				if (providerName.equals(NewsWidget.class.getName())) {
				}
			}
			
		}
	       
		super.onStop();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleText(R.string.widget_config_title);
		

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);  
		String username = settings.getString("user", "");

		if (username.equals(""))
		{
			Toast.makeText(this, getResources().getText(R.string.widget_init_app), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, AccountSetup.class);
			startActivity(intent);
			finish();
		}
		else
		{
			ListView vList = (ListView)findViewById(R.id.category_list);
			WidgetConfigureAdapter adapter = new WidgetConfigureAdapter(this);
			vList.setAdapter(adapter);
			vList.setOnItemClickListener(myOnClickListener);

			Intent intent = getIntent();
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,                                     
					AppWidgetManager.INVALID_APPWIDGET_ID);  
			
			// Without a widget id from the host there is nothing to configure, so the screen
			// closes with the cancelled result.
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			    finish();
		}
	}

	AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListView vList = (ListView)findViewById(R.id.category_list);
			WidgetConfigureAdapter adapter = (WidgetConfigureAdapter) vList.getAdapter();
			GroupListItem gItem = (GroupListItem) adapter.getItem(position);

			
			if(gItem != null){
				String groupId = gItem.Id;
				if(!(groupId.equals("")))
				{
					// Settings are written before the update is queued, because UpdateService
					// skips ids not marked configured and NewsWidget reads the category and
					// position stored here. The position starts at 0.
					WidgetPreferences.SetCategoryId(getBaseContext(), mAppWidgetId, groupId);
					WidgetPreferences.SetPosition(getBaseContext(), mAppWidgetId, 0);
					WidgetPreferences.SetConfigured(getBaseContext(), mAppWidgetId);
					UpdateService.requestUpdate(new int[] { mAppWidgetId });
					startService(new Intent(getBaseContext(), UpdateService.class));
					
					widgetConfigured = true;
					
					setConfigureResult(RESULT_OK);
					finish();
				}
			}
		}
	};


	/**
	 * The result extras carry the widget id alongside the result code.
	 */
	public void setConfigureResult(int resultCode){
		Intent resultValue = new Intent(); 
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);  
		setResult(resultCode, resultValue);  
	}

}
