/*
 * Request that deletes a bookmark. ConstructPOST appends noitems, favfeed and catdelete with the
 * id exactly as passed to the constructor, plus the cached tokens with 'F' removed when
 * mSendTokens is set.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;

public class MppRSSBookmarkDelete extends MppRSS
{
	private String mBookmarkId = "";
	
	
	public MppRSSBookmarkDelete(ISupportProgress iProgress,String bId)
	{
		super(iProgress);
		mBookmarkId = bId;
		
	}

	/**
	 * Uses the same call id as MppRSSFeedDelete.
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
		
		addParam(strBuilder,NOITEMS,"1");
		addParam(strBuilder,FAVFEED,"1");
		// Unlike the feed delete request, the id is sent without dropping its first character.
		addParam(strBuilder,DELETEBOOKMARK,mBookmarkId);
		if (mSendTokens)
		{
			addParam(strBuilder, MppRSSBase.TOKENS , "" + GroupDataCache.getInstance().getTokens(Configuration.getApplicationContext()).replace("F", ""));
		}

		
		return strBuilder.toString();
	}

	
	
}
