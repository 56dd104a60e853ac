/*
 * Integer ids that the request classes return from getCallId, so a progress listener that receives
 * the call object can tell which request started or finished. The 100s cover news and account
 * calls, and the 300s cover the Mpp calls.
 */
package com.handmark.mpp.server;

/**
 * Class declares SuperCall IDs.
 */
public class SuperCallConstants
{
	public final static int NewsHeadlines = 100;
	public final static int NewsImage = 101;
	public final static int NewsFullStory = 102;
	public final static int AccountCreate = 110;
	public final static int ChannelStatus = 111;
	public final static int UpgradeStatus = 112;
	public final static int MetaData = 113;
	public final static int UserTracking = 114;
	/**
	 * This shares the value 114 with UserTracking, so the id alone cannot tell the two apart.
	 */
	public final static int NewsLetter = 114;
	public final static int SystemConfig = 115;
	public final static int MppRSS = 300;
	public final static int MppBrowser = 304;
	public final static int MppNewUser = 305;
	public final static int MppImage = 306;
	public final static int MppTwitter = 307;
	public final static int MppFBOOK = 308;
	public final static int MppDelicious = 309;
	public final static int MppShare = 310;
	public final static int MppRSSStocks = 311;
	public final static int MppAdvertisement = 312;
	public final static int MppRSSFeedAdd = 313;
	public final static int MppRSSFeedDelete = 314;
	public final static int MppAddServer = 315;
	public final static int MppContent = 316;
	public final static int MppRSSBookmarkAdd = 317;
	public final static int MppVideo = 318;
	public final static int MppFBPerms = 320;
	public final static int MppFBKey = 321;
	public final static int MppAuth = 322;
}
