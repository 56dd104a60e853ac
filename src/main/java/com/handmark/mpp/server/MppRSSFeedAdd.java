/*
 * Request that adds a feed, given by url and title, to a bookmark. The three-argument constructor
 * targets the My Feeds bookmark from the group cache, and the four-argument one targets the
 * bookmark id it is given. ConstructPOST appends the feed fields after the inherited parameters.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;

import java.net.URLEncoder;

public class MppRSSFeedAdd extends MppRSS
{
	private String mFeedUrl = "";
	private String mFeedTitle = "";
	private String bookmarkId = "";

	/**
	 * Adds a feed to the "My Feeds" bookmark.
	 * 
	 * @param iProgress
	 * @param feedUrl
	 * @param feedTitle
	 */
	public MppRSSFeedAdd(ISupportProgress iProgress,String feedUrl, String feedTitle)
	{
		super(iProgress);
		mFeedUrl = feedUrl;
		mFeedTitle = feedTitle;
		// The bookmark id is read once at construction.
		bookmarkId = GroupDataCache.getInstance().getMyFeedsBookmark().Id;	
	}
	
	public MppRSSFeedAdd(ISupportProgress iProgress,String feedUrl, String feedTitle,String bookmark)
	{
		super(iProgress);
		mFeedUrl = feedUrl;
		mFeedTitle = feedTitle;
		bookmarkId = bookmark;
	}	
	public String getBookmarkId()
	{
		return bookmarkId;
	}
	public int getCallId()
	{
		return SuperCallConstants.MppRSSFeedAdd;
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
		String addFeed = String.format("\r%s\r%s",mFeedTitle,mFeedUrl);
		
		addParam(strBuilder,ADDFEED,bookmarkId.substring(1));	//substring(1) drops the one-letter id prefix
		// The carriage-return separated title and url are URL-encoded and appended right after the
		// bookmark id, with no parameter name of their own. For example, G7, News and a url give 7
		// followed by the encoded "\rNews\r" plus the url.
		strBuilder.append(URLEncoder.encode(addFeed));
		if (mSendTokens)
		{
			addParam(strBuilder, MppRSSBase.TOKENS , "" + GroupDataCache.getInstance().getTokens(Configuration.getApplicationContext()).replace("F", ""));
		}

		return strBuilder.toString();
	}

}
