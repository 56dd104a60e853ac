package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

/**
 * SuperCall class for posting a Twitter message
 */


public class MppTwitter extends MppShare
{
 	// HTTP servlet request parameters
 	private static final String DUSER = "duser";
 	private static final String DPW = "dpw";
 	private static final String MESSAGE = "message";
 	private static final String URL = "url";
 	private static final String VERIFY = "test";
 	
 	private static final String SERVLET = "/twitter?";
	public static String mResponse;

 	private String mUser;
 	private String mPassword;
 	private String mMessage; 	
 	private final boolean mVerify;
 	
	/*
	 * constructor with PROGRESS indicator.
	 */
	public MppTwitter(ISupportProgress iProgress, boolean verifyOnly, String param1, String param2)
	{
		super (iProgress,SERVLET);
		
		mVerify = verifyOnly;
		if(mVerify)
		{
			mUser = param1;
			mPassword = param2;
			mMessage = "";
		}
		else
		{
			mMessage = param1;
			mUser = AppSettings.getInstance(Configuration.getApplicationContext()).getTwitterUser();
			mPassword = AppSettings.getInstance(Configuration.getApplicationContext()).getTwitterPassword();
		}
	}
	
	public int getCallId()
	{
		return SuperCallConstants.MppTwitter;
	}

	/**
	 * Override this method to initialize proxy settings as part of object constructor
	 */
	@Override
	protected void initialze_proxy()
	{
	}
	
	/**
	 * override the method to construct 'POST' for the URL and return POST string
	 */
 	@Override
	protected String ConstructPOST()
 	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, DUSER, mUser);
		addParam(strBuilder, DPW, mPassword);
		addParam(strBuilder, MESSAGE, mMessage);
		addParam(strBuilder, URL, "");
		if(mVerify)
			addParam(strBuilder, VERIFY, "1");
		return strBuilder.toString();
 	}	
}
