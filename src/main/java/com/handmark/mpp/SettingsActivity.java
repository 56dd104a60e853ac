/*
 * Settings screen built from the settings XML. The text-size preference's summary follows its
 * value through onTextSizelistener. On each resume, setSummaries removes the edition, subscription
 * and share categories when Configuration has the matching feature turned off, and otherwise fills
 * in summaries from Configuration and AppSettings. onPreferenceClick starts the intent attached to
 * a clicked preference, adding extras depending on its key.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Edition;

public class SettingsActivity extends PreferenceActivity  implements Preference.OnPreferenceClickListener
{
    /**
     * Finds the new value in the values array and shows the label at the same index of the labels
     * array, so the two arrays must stay parallel. For example, a match at index 2 shows str[2]. A
     * value with no match falls back to label 0. Returning true lets the change be saved.
     */
    Preference.OnPreferenceChangeListener onTextSizelistener=new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference preference,Object newValue) 
        {                        
            CharSequence str[] = getResources().getTextArray(R.array.select_text_size);
            CharSequence str_val[] = getResources().getTextArray(R.array.select_text_size_values);
            int pos = 0;
            int count = str_val.length;
            for (int i=0; i<count; i++) {
                if (str_val[i].equals(newValue))
                {
                    pos = i;
                    break;
                }
                
            }
            preference.setSummary(str[pos]);
      
            
            return true;
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The Configuration instance is requested with the application context before anything
		// else; the returned object is not kept.
		Configuration.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
			
		ListPreference font_size_op=(ListPreference)findPreference("text_size");
	    // At start the summary shows the label of the current entry; after that,
	    // onTextSizelistener keeps it up to date.
	    font_size_op.setSummary(font_size_op.getEntry());
        font_size_op.setOnPreferenceChangeListener(onTextSizelistener);

    }
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Runs on every resume, so values changed in screens started from here, such as the
        // edition or the share accounts, show once the user comes back.
        setSummaries();		
    }
    
	public void setSummaries()
    {
		PreferenceScreen root = getPreferenceScreen();
		PreferenceCategory edition = (PreferenceCategory)findPreference("edition");

		if (null != edition)
		{
	        // The whole edition category is removed when editions are not supported; otherwise its
	        // summary shows the current edition's label, if one is set.
	        if (!Configuration.supportsEditions())
	        {
	        	root.removePreference(edition);
	        }
	        else
	        {
				Preference settings = findPreference("sel_edition");
				Edition ed = Configuration.getCurrentEdition();
				if (null != ed)
					settings.setSummary(ed.Label);        	
	        }
		}
		PreferenceCategory subscription = (PreferenceCategory)findPreference("subscription");

		if (null != subscription)
		{
	        if (!Configuration.userRegistrationEnabled())
	        {
	        	root.removePreference(subscription);
	        }
		}
		PreferenceCategory share_settings = (PreferenceCategory)findPreference("share_settings");
		
		// The share category is removed only when all three services are off; otherwise each
		// preference is either set up or removed on its own.
		if( !Configuration.twitterEnabled() && 
				!Configuration.faceBookEnabled() &&
				!Configuration.deliciousEnabled())
		{
			if (null != share_settings)
			{
				root.removePreference(share_settings);
			}
		}
		else{
			Preference twitter = findPreference("twitter_user");
			
			if( Configuration.twitterEnabled() )
			{
		        twitter.setOnPreferenceClickListener(this);
		        String value = AppSettings.getInstance(this).getTwitterUser();	
		        twitter.setSummary(value);

			}
			else if (null != twitter)
			{
				share_settings.removePreference(twitter);
			}
			
			Preference fb = findPreference("fb_user");
			
			String value ="";
			if(Configuration.faceBookEnabled())
			{				
				value = AppSettings.getInstance(this).getFBSession();
				// Facebook shows a success text when a session string is stored and an empty
				// summary when none is; no click listener is set for it here.
				if(!value.equals(""))
								fb.setSummary(R.string.fb_connect_success);
				else{
					fb.setSummary("");
				}
										
			}
			else if (null != fb)
			{
				share_settings.removePreference(fb);
			}
			
			Preference delisious = findPreference("d_user");
			
			if( Configuration.deliciousEnabled() )
			{
				delisious.setOnPreferenceClickListener(this);
		        // value is reused from the Facebook branch and overwritten here with the stored
		        // user.
		        value = AppSettings.getInstance(this).getDUser();	
		        delisious.setSummary(value);
			}
			else if (null != delisious)
			{
				share_settings.removePreference(delisious);	
			}			
		}	 
		
    }

	/**
	 * Uses the intent declared on the preference. The "action" extra is TwitterAction for twitter
	 * and DAction for delicious, and "sel_region" adds UseRegions. Returning true marks the click
	 * as handled.
	 */
	public boolean onPreferenceClick(Preference preference) 
	{
		String key = preference.getKey();
		Intent intent = preference.getIntent();
		
		if( key.equals("twitter_user"))
		{
			intent.putExtra("action", ShareActivity.ShareItem.TwitterAction);	
		}
		else if (key.equals("d_user"))
			intent.putExtra("action", ShareActivity.ShareItem.DAction);
		else if (key.equals("sel_region"))
        	intent.putExtra("UseRegions", true);
		
        // Other keys start the intent without extras; returning true marks the click as handled.
        startActivity(intent);
		return true;
	}
}
