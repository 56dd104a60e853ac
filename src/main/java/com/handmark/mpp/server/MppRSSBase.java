/*
 * Builds the parameter string shared by requests sent to the RSS servlet. The constructor points
 * SERVLET at "/rss?". ConstructPOST extends the parent's parameters with gzip format, the stored
 * password, the auth token when user registration is enabled, and the edition as locale. The
 * static strings are parameter names used by the bookmark and feed request classes.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

public class MppRSSBase extends MppServerBase
{
	
	static final String FEEDTYPEUPDATE = "feedtypeupdate";
	static final String ADDFEED = "feedadd";
	static final String DELETEFEED = "feeddelete";
	static final String FAVFEED = "favfeed";
	static final String ADDBOOKMARK = "catadd";
	static final String DELETEBOOKMARK = "catdelete";
	static final String MAXITEMS = "maxitems";
	static final String MAXSIZE = "maxsize";
	static final String FOLDERADD = "folderadd";
	static final String WL = "wl";
	static final String REMAIN = "remain";
	static final String NOITEMS = "noitems";
	static final String TOKENS = "tokens";
	static final String AUTH_T = "auth_t";

	public MppRSSBase(ISupportProgress iProgress)
	{
		super(iProgress);
		SERVLET = "/rss?";
	}

	
	public int getCallId()
	{
		return SuperCallConstants.MppRSS;
	}
	
	
	protected void initialze_proxy()
	{
	
	}

	
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		// The parent's parameters come first, and the RSS fields are appended after them.
		strBuilder.append(super.ConstructPOST());
		
		addParam(strBuilder,FORMAT,"gzip");
		
		addParam(strBuilder,PW,AppSettings.getInstance(Configuration.getApplicationContext()).getPassword());
		// auth_t is sent only when registration is on, while the password is always sent.
		if (Configuration.userRegistrationEnabled())
			addParam(strBuilder,AUTH_T,AppSettings.getInstance(Configuration.getApplicationContext()).getAuthToken()); 
		
		addParam(strBuilder,LOCALE, Configuration.getEdition());
		
		return strBuilder.toString();
	}

}
