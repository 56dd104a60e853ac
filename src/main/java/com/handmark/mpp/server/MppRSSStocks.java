package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

/*
 * MppRSSStocks communicates with the server via HTTP POST and download user stock quotes
 */
public class MppRSSStocks extends MppRSS
{
	private String myStocksGrp = "";

	public MppRSSStocks(ISupportProgress iProgress,String groupID)
	{
		super(iProgress);
		
		myStocksGrp = groupID;
		mBookmark = GroupDataCache.getInstance().getBookmarkById(groupID);
	}
	
	public int getCallId()
	{
		return SuperCallConstants.MppRSSStocks;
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
		ItemsDataCache iCache = ItemsDataCache.getInstance();
		String symbols = iCache.getMyStocks().toUpperCase();

		String[] content = mBookmark.getContent().split(",");
		String myStocksFeed = content[content.length - 1];
		
		BookmarkItem nCat = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark.Id);
		if(nCat != null)
		{
			iCache.clearInvalidStocks();
			iCache.clearMyStocks();
			nCat.clear();
		}
		// strip the "F" marker from the feed id
		myStocksFeed = myStocksFeed.replace("F", "");
		mRemain = myStocksFeed;
		mSendTokens = false;
		
		String symParam = myStocksFeed + "\r\rstock\r" + symbols;
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, FEEDTYPEUPDATE, symParam);
		
		return strBuilder.toString();
	}
}
