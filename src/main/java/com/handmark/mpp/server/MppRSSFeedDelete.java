package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;

public class MppRSSFeedDelete extends MppRSS
{

	private String feedDeleteID = "";
	//Locally the feed id carries an 'F' prefix; the server expects the bare id,
	//e.g. local F12345 is sent as 12345.
	public MppRSSFeedDelete(ISupportProgress iProgress,String feedID)
	{	
		super(iProgress);
		// feedID must be non-null and non-empty, or substring(1) throws. The first character is
		// dropped whatever it is.
		this.feedDeleteID = feedID.substring(1);
	}
	
	/**
	 * Same call id as MppRSSBookmarkDelete.
	 */
	public int getCallId()
	{
		return SuperCallConstants.MppRSSFeedDelete;
	}
	
	
	protected void initialze_proxy()
	{		
	}

	
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append(super.ConstructPOST());
		//This is the id we get from the server "feed id"
		addParam(strBuilder,DELETEFEED,feedDeleteID);
		addParam(strBuilder,NOITEMS,"1");
		addParam(strBuilder,FAVFEED,"1");
		if (mSendTokens)
		{
			addParam(strBuilder, MppRSSBase.TOKENS , "" + GroupDataCache.getInstance().getTokens(Configuration.getApplicationContext()).replace("F", ""));
		}
		return strBuilder.toString();
	}

	
	
}
