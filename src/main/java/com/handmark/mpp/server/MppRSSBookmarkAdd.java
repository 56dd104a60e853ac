/*
 * Request that adds a bookmark under a parent bookmark. The constructor keeps the title, the
 * parent id and the related feed, and ConstructPOST appends the add fields after the inherited
 * parameters.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;

public class MppRSSBookmarkAdd extends MppRSS
{
	private String mBookmarkTitle = "";
	private String mParentId = "0";
	private final Feed mFeedToAdd;
	
	public MppRSSBookmarkAdd(ISupportProgress iProgress, String bookmarkTitle, String parentId, Feed feedToAdd)
	{
		super(iProgress);
		mBookmarkTitle = bookmarkTitle;
		mFeedToAdd = feedToAdd;
		// A null parent id leaves the default "0" in place.
		if (parentId != null)
			mParentId = parentId;
	}

	public int getCallId()
	{
		return SuperCallConstants.MppRSSBookmarkAdd;
	}

	public Feed getFeedToAdd()
	{
		return mFeedToAdd;
	}
	
	public String getBookmarkTitle()
	{
		return mBookmarkTitle;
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
		// Every 'G' is removed from the parent id, and the id and title are joined by a carriage
		// return. For example, parent G12 with title News gives "12\rNews".
		addParam(strBuilder,ADDBOOKMARK,mParentId.replace("G","") + "\r" + mBookmarkTitle);

		if (mSendTokens)
		{
			addParam(strBuilder, MppRSSBase.TOKENS , "" + GroupDataCache.getInstance().getTokens(Configuration.getApplicationContext()).replace("F", ""));
		}

		return strBuilder.toString();
	}

}
