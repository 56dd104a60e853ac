/*
 * Builds one block of text for the about screen and shows it in the account_info view. The text
 * draws on string resources, Configuration and AppSettings values and the device model. Lines are
 * joined with \n in this order: version (with the environment added when non-empty), account user,
 * the stored password value, a blank line, then the device.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

/**
 * This class is used to display 'About' form. It also provides information
 * regarding unique application registration data.
 * 
 */
public class AboutActivity extends Activity {

	/**
	 * Method activated when about form loading. Used to load initial form
	 * parameter values.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		Resources res = getApplicationContext().getResources();

		String envir = Configuration.getEnvironment();

		String new_line = "\n";
		String space = " ";
		StringBuilder info = new StringBuilder("");

		info.append(res.getString(R.string.version));
		info.append(space);
		info.append(Configuration.getVersionName());
		// Only a non-empty environment is added, after a space; with an empty one the line ends at
		// the version name.
		if (envir.length() != 0) {
			info.append(space).append(envir);
		}
		info.append(new_line);
		info.append(res.getString(R.string.account)).append(space)
				.append(AppSettings.getInstance(getApplication()).getUser())
				.append(new_line);

		info.append(AppSettings.getInstance(getApplication()).getPassword())
				.append(new_line);

		// The extra newline leaves a blank line between the account block and the device line.
		info.append(new_line);

		info.append(res.getString(R.string.device)).append(space)
				.append(Build.MODEL).append(new_line);

		TextView content = (TextView) findViewById(R.id.account_info);
		content.setText(info.toString());
	}

}
