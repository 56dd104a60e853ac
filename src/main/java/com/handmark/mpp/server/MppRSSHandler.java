package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the rss servlet response. It builds the bookmark and feed tree into the
 * temporary group cache, adds stories to the items cache and stores tokens in AppSettings.
 * Elements are matched on the local name only.
 */
public class MppRSSHandler extends DefaultHandler
{

	private final static String TAG = "mpp:MppRSSHandler";

	private final static String tagChannel = "channel";						//items for a feed follow from this point
	private final static String tagBookmark = "bookmark";					//the bookmark itself -- name, ID, etc
	private final static String tagAuth = "authorization" ;					//login result -- token or error
	private final static String tagError = "error";
	private final static String tagAuthor = "author";						//item author
	private final static String tagDesc = "description";					//item description
	private final static String tagTitle = "title";							//item, bookmark or feed title
	private final static String tagDate = "date";							//item or feed timestamp 
	private final static String tagLink = "link";							//item or feed url
	private final static String tagWeb = "web";								//website url associated with feed
	private final static String tagEnclosure = "enclosure";					//enclosure with t and u attributes
	private final static String tagToken = "token";							//auth token returned on successful login
	private final static String tagItem = "item";							//Item
	private final static String tagFeed = "feed";
	/**
	 * Feed ids get an "F" prefix and bookmark ids a "G" prefix; the request classes strip them
	 * before sending.
	 */
	private final static String catPrfx = "F";
	private final static String grpPrfx = "G";
	private final static String attrPrefix = "[";
	private final static String id = "id";        //feed and bookmarks have a unique id attribute, in addition to having tokens
	private final static String ttl = "ttl";
	private final static String paid = "paid";
	private final static String tagFreenews = "freenews";
	private final static String token = "token";
	private final static String TVALUE = "t";
	private final static String UVALUE = "u";
	private final static String HVALUE = "h";
	private final static String tagArticles = "articles";
	private final static String exact = "exact";
	private final static String attrAuth = "auth";
	private static final String tagRemain	= "remain";
	
	//Current state of the parse.
	private boolean inAuthor = false;
	private boolean inTitle = false;
	private boolean inAuth = false;
	private boolean inLink = false;
	private boolean inDesc = false;
	private boolean inDate = false;
	private boolean inEnclosure = false;
	private boolean inItem = false;
	private boolean inWeb = false;
	private boolean inRemain = false;
	private boolean inBookmark = false;
	private boolean inFeed = false;
	private boolean inToken = false;
	private boolean inArticles = false;
	private boolean inChannel = false;
	private boolean inError = false;

	
	private Story currentItem = null;
	private Feed currentFeed = null;
	private BookmarkItem bookmarkItem = null;
	private ItemsDataCache iCache = null;
	private GroupDataCache gCache = null;
	private GroupDataCache gCacheTemp = null;
	/**
	 * Has no trailing semicolon, so it matches any "&amp" run inside the text.
	 */
	protected static String AMP = "&amp";
	private boolean bSetSummaryText = true;
	
	private StringBuilder authToken;
	
	//For remain field
	private StringBuilder	sbRemain;
	
	/**
	 * Stack of open bookmarks with the root at the bottom; the last element is the innermost
	 * bookmark still open.
	 */
	private final ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
	private HashMap<String,String> sortItems = new HashMap<String,String>();
	private Bookmark currentBookmark = null;
	private Bookmark parentBookmark = null;
	private Bookmark rootBookmark = null;
	
	/**
	 * Set by the first bookmark element. From then on, channels look feeds up in gCacheTemp
	 * instead of gCache.
	 */
	private boolean accountChanged = false;
	private StringBuilder error; //content will be here
	private boolean feedError = false;
	
	private StringBuilder sbWeb;	
	private StringBuilder currentStory;
	private StringBuilder currentEnclosureContent;
	private Enclosure currentEnclosure;
	
	private StringBuilder currentTitle;
	private StringBuilder currentAuthor;
	private StringBuilder currentLink;
	private StringBuilder currentTimeStamp;
	
	private StringBuilder sbArticles;
	
	
	private static final String HTTPVALUE = "http://"; //enclosure content starting with this is treated as a url
	
	public MppRSSHandler(ISupportProgress iProgress)
	{
		iCache = ItemsDataCache.getInstance();
		gCache = GroupDataCache.getInstance();
		gCacheTemp = GroupDataCache.getTempInstance();
		
		sbWeb = new StringBuilder();	
		currentStory = new StringBuilder();
		currentEnclosureContent = new StringBuilder();
		
		currentTitle = new StringBuilder();
		currentAuthor = new StringBuilder();
		currentLink = new StringBuilder();
		currentTimeStamp = new StringBuilder();

		
		bSetSummaryText = Configuration.isFullStorySupported();
	}
	
	/**
	 * Empty when the response had no remain element.
	 */
	public boolean hasFeedError()
	{
		return feedError;
	}

	public String getRemain()
	{
		return sbRemain != null ? sbRemain.toString():"";
	}
	
	
	
	/**
	 * Holds the bookmarks and feeds built from this response.
	 */
	public GroupDataCache getNewCache()
	{
		return gCacheTemp;
	}

	public boolean getAccountChanged()
	{
		return accountChanged;
	}
	
	/**
	 * Keys and values are both bookmark ids, so each bookmark appears once however many channels
	 * it had.
	 */
	public HashMap<String, String>  getItemsToSort()
	{
		return sortItems;
	}
	
	
	public void startElement(String uri,String name,String qName,Attributes atts)
	{
		if(name.equals(tagFreenews))
		{//The root token is kept for later requests such as deleting feeds.
			String strToken = atts.getValue(token);
			
			if(strToken != null){
				
				AppSettings.getInstance(Configuration.getApplicationContext()).setRootToken(strToken);
			}
		}
		else if(name.equals(tagBookmark) )
		{
			
			//Create root node
			if(accountChanged == false)
			{
				// The root is created only once per handler, before the first real bookmark.
				rootBookmark = new Bookmark();
				rootBookmark.Label = "All Bookmarks";
				rootBookmark.Id = "G000";
				gCacheTemp.addBookmark(rootBookmark);
				currentBookmark = rootBookmark;
				bookmarks.add(currentBookmark);
				accountChanged = true;
			}

			parentBookmark = currentBookmark;
			// A missing id attribute gives "Gnull" through string concatenation.
			String bName = grpPrfx + atts.getValue(id);	//Compound ID has 'G'roup or 'F'eed prefix, and then the actual id	
			String bURL = atts.getValue("u");			//image url
			currentBookmark = new Bookmark();
			currentBookmark.Id = bName;
			if(bURL != null && !bURL.equals(""))
			{
				currentBookmark.addImageEnclosure(bURL);
			}
			// The parent id is taken before the new bookmark is pushed, so it names the enclosing
			// bookmark or G000.
			currentBookmark.setParentId(parentBookmark.Id);
			currentBookmark.clearElements();
			bookmarks.add(currentBookmark);
			gCacheTemp.addBookmark(currentBookmark);
			
			inBookmark = true;
			
		}
		else if(name.equals(tagFeed) )
		{
			// Expects to be inside a bookmark; currentBookmark is null until the first bookmark
			// element.
			String feedId = catPrfx + atts.getValue(id);		
			currentFeed = new Feed();
			currentFeed.BookmarkId = currentBookmark.Id;
			currentFeed.Id = feedId;
			// The feed inherits its bookmark's attribute string, and items later inherit the
			// feed's.
			currentFeed.setAttribute(currentBookmark.getAttribute());
			gCacheTemp.addFeed(currentFeed);
			inFeed = true;
			
		}
		else if(name.equals(tagChannel) )
		{

			String fId = catPrfx + atts.getValue(id);
			String feedToken = atts.getValue("token");
			// Nothing of an earlier channel carries over to a channel whose feed is unknown.
			bookmarkItem = null;
			String sExact = atts.getValue(exact);

			//Look the feed up in the structure built from this response if the account data was rebuilt,
			//otherwise in the current cache.
			if(accountChanged == false)
			{
				currentFeed = gCache.getFeedById(fId);
			}
			else
			{
				currentFeed = gCacheTemp.getFeedById(fId);
			}
			if(currentFeed != null)
			{
				bookmarkItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
				//Items may arrive for a bookmark we have no entry for yet; create one.
				if(bookmarkItem == null)
				{
					bookmarkItem = new BookmarkItem(currentFeed.BookmarkId);
					iCache.AddBookmarkItem(bookmarkItem);
				}
				// Only "1" means exact; a missing or other value means false.
				if(sExact != null)
					currentFeed.setExact(sExact.equals("1"));
				else
					currentFeed.setExact(false);
				
				sortItems.put(currentFeed.BookmarkId, currentFeed.BookmarkId);
				bookmarkItem.LoadBookmarkItem(false);
				currentFeed.setToken(feedToken);
				
			}
			if(bookmarkItem != null)
			{
				String strttl = atts.getValue(ttl);
			
				//This might be null or empty.
				if(strttl != null && !strttl.equals(""))
				{
					int num = Utils.ParseInteger(strttl);
					bookmarkItem.setTTL(num);
				}
				
			}
			inChannel = true;
		}
		else if(name.equals(tagItem) )
		{
			if(bookmarkItem != null && currentFeed != null)
			{
				currentItem = new Story();
				currentItem.setAttribute(currentFeed.getAttribute());
				currentItem.Bookmark = bookmarkItem.Id;
				currentItem.Feed = currentFeed.Id;
				currentItem.Id = atts.getValue(id);
				String sPaid = atts.getValue(paid);
				// Only "1" marks the item paid.
				if(sPaid != null && sPaid.equals("1")) currentItem.Paid = true;

			}
			else
			{
				Log.e(TAG,"null pointer");
			}
			
			inItem = true;
		}
		//These are for the Item elements
		else if(name.equals(tagTitle))
		{ 
			// Reset at every title so text from an earlier title never carries over.
			currentTitle = new StringBuilder();
			if(inItem && currentItem != null){
				
				//The "h" attribute holds a hash for the item title; fall back to the item id.
				String hstr = atts.getValue(HVALUE);
				if(hstr != null)
				{
					currentItem.setTitleId(hstr);
				}
				else
				{
					currentItem.setTitleId(currentItem.Id);
				}
			
			}
			inTitle = true;
		}
		else if(name.equals(tagDesc))
		{
			inDesc = true;
		}
		else if(name.equals(tagAuthor) )
		{
			inAuthor = true;
		}
		else if(name.equals(tagLink) )
		{
			inLink = true;
		}
		else if(name.equals(tagDate) )
		{
			inDate = true;
		}
		else if(name.equals(tagEnclosure) )
		{
			inEnclosure = true;
			String u = atts.getValue(UVALUE);
			if(u == null) u = "";
			currentEnclosureContent = new StringBuilder();
			// Expects to be inside an item, since the enclosure takes the current item's id.
			currentEnclosure = currentItem == null ? null : new Enclosure(atts.getValue(TVALUE),u,currentItem.Id);
			
		}
		else if(name.equals(tagWeb) )
		{
			sbWeb = new StringBuilder();
			inWeb = true;
		}
		else if(name.equals(tagError) )
		{
			String strAuth = atts.getValue(attrAuth);
			if(strAuth != null && strAuth.equals("1"))
			{//The server revoked the user's authorization.
				AppSettings.getInstance(Configuration.getApplicationContext()).setAuthToken("");
			}
			
			inError = true;
			error = new StringBuilder();
		}
		else if(name.equals(tagAuth) )
		{
			inAuth = true;
		}
		else if(name.equals(tagToken) )
		{
			inToken = true;
			authToken = new StringBuilder();
		}
		else if(name.equals(tagArticles) )
		{	
			inArticles = true;
			sbArticles = new StringBuilder();
		}
		else if(name.equals(tagRemain) )
		{
			sbRemain = new StringBuilder();
			inRemain = true;
		}
	}
	
	public void endElement(String uri,String name,String qName) throws SAXException
	{
		if(name.equals(tagError))
		{

			// inAuth is never cleared during the parse, so once authorization has opened, any
			// later error sets WL to "0".
			if(inAuth)
			{
				AppSettings.getInstance(Configuration.getApplicationContext()).setAuthWL("0");
			}
			else if(error != null) //this is the feed errors
			{
				Log.w("MppAddFeed Failed:", error.toString());
				feedError = true;
				error = new StringBuilder();
			}
		}
		else if(name.equals(tagToken))
		{

			// authToken collects text only while inside both authorization and token, so a token
			// outside authorization stores an empty token.
			AppSettings.getInstance(Configuration.getApplicationContext()).setAuthWL("1");
			AppSettings.getInstance(Configuration.getApplicationContext()).setAuthToken(authToken.toString());
			
		}
		else if(name.equals(tagBookmark))
		{
			// Right after a child bookmark closes, currentBookmark and parentBookmark are the same
			// node, and the else branch pops it and takes its parent from the stack. E.g. for root
			// > A > B, closing B adds B to A, and closing A adds A to root.
			if(currentBookmark.Id.equals(parentBookmark.Id) == false)
			{
				parentBookmark.addElement(currentBookmark.Id);
				bookmarks.remove(currentBookmark);
				currentBookmark = bookmarks.get(bookmarks.size() - 1);//set the current Bookmark to be the parent
			}
			else
			{
				bookmarks.remove(currentBookmark);
				//go back one level
				parentBookmark = bookmarks.get(bookmarks.size() - 1);
				parentBookmark.addElement(currentBookmark.Id);
				//reset the parent
				currentBookmark = parentBookmark;
			}
			
			inBookmark = false;						//no longer in <bookmark/>
		}
		
		else if(name.equals(tagFeed))
		{
			// Feeds of a non-browseable bookmark are flagged as coming from the parent account.
			currentFeed.setFromParentAccount( !currentBookmark.isBrowseable());
			currentBookmark.addElement(currentFeed.Id);
			BookmarkItem bItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
			if(bItem == null)
			{
				//This feed is new
				bItem = new BookmarkItem(currentFeed.BookmarkId);
				iCache.AddBookmarkItem(bItem);	
				bItem.SetDirty();
				// Gets the bookmark title only if that title element came before this feed.
				bItem.Label = currentBookmark.Label;
			}
			inFeed = false;
		}


		else if(name.equals(tagWeb))
		{
			// Web text outside a feed is dropped.
			if(inFeed)
				currentFeed.Web = sbWeb.toString();			
			inWeb = false;
		}
		else if(name.equals(tagChannel))
		{
			if(bookmarkItem != null) 
			{
				bookmarkItem.setLastUpdatedNow();
				bookmarkItem.Sort();
			}
					
			inChannel = false;				//no longer in <channel/>
		}
		
		//------------------------------------------ Start end Tags for <item/> ---------------
		else if(name.equals(tagItem))
		{//We have all of the bits and pieces now in separate vars.  Add them to the item.
			if(bookmarkItem != null && currentItem != null)
			{
				// Valid stocks go to both the stock list and the bookmark, while invalid ones are
				// only recorded. Stock items never mark the bookmark dirty.
				if(currentItem.isStock())
				{
					if(currentItem.isValidStock())
					{
						iCache.addMyStocksItem(currentItem.getSymbol());
						bookmarkItem.AddItem(currentItem);
					}
					else
					{
						//keep track of this issue
						iCache.addInvalidStockItem(currentItem.getSymbol());
					}
				}
				else
				{
					bookmarkItem.AddItem(currentItem);
					
					//An updated item makes the bookmark dirty
					bookmarkItem.SetDirty();
				}			}
			// Cleared so text after this item is not attached to it.
			currentItem = null;
			inItem = false;
			
		}
		else if(name.equals(tagTitle))
		{//This could be item, feed or bookmark.

			if(inItem)
			{    	
				if(currentItem != null && currentTitle != null){
					//Decode entities only when the title contains them
					if(currentTitle.indexOf(AMP)>=0){
						currentItem.Title = Utils.ParseHTML(currentTitle.toString());
					}
					else{
						currentItem.Title = currentTitle.toString();
					}
					currentItem.TitleHtml = currentTitle.toString();
				}
			}
			else
			{
				//Bookmark titles may carry a leading "N. " display order and trailing "[...]" attributes.
				String sLabel = currentTitle.toString();
				// Length of ". ".
				int offset = 2;
				String sAttrs = "";
				int displayOrder = 0;
				// E.g. "3. World News[x]" gives display order 3, label "World News" and attributes
				// "[x]". The "N. " part is parsed only while inBookmark is set, which includes
				// feed titles inside a bookmark.
				int index = sLabel.indexOf(". ");
				if(inBookmark && index != -1)
				{
					String dStr = sLabel.substring(0, index).trim();
					displayOrder = Utils.ParseInteger(dStr);
			
					sLabel = sLabel.substring(index + offset);
				}
				index = sLabel.indexOf(attrPrefix);
				if(index != -1)
				{
					sAttrs = sLabel.substring(index);
					sLabel = sLabel.substring(0,index);
				}
				if(inFeed)
				{
					// Feed labels also lose every underscore.
					currentFeed.Label  = sLabel.replaceAll("_", "");
				}
				else if(inBookmark)
				{
					// A parsed 0 leaves the display index unchanged. Otherwise the value is offset
					// by the parent's index, e.g. 3 under a parent at 10 gives 13.
					if(displayOrder != 0)
					{
						displayOrder += parentBookmark.getDisplayIndex();
						currentBookmark.setDisplayIndex(displayOrder);
					}
					currentBookmark.setAttribute(sAttrs);
					currentBookmark.Label  = sLabel;
				}
			}
			inTitle = false;
		}
		else if(name.equals(tagLink))
		{
			inLink = false;
			if(inItem)
			{
				if(currentItem != null && currentLink != null)
				{
					currentItem.Link = currentLink.toString();
				}
			}
			else if(inFeed)
			{
				currentFeed.Link = currentLink.toString();
			}
			inLink = false;
			// Reset so the next link starts empty.
			currentLink = new StringBuilder();
			
		}
		else if(name.equals( tagDesc ))
		{
			inDesc = false;     //no longer in <description/>
			if(currentItem != null && currentStory != null)
			{
				String storyText = currentStory.toString();
				//Store the text as summary unless full stories are unsupported and this is not a plain feed.
				if(bSetSummaryText || currentFeed.isFeed())
				{
					if(currentStory.indexOf(AMP)>=0){
						storyText = Utils.ParseHTML(storyText);
					}
					currentItem.setSummaryText(storyText);
				}
				else
				{
					currentItem.setFullText(storyText);
				}
			}
			currentStory = new StringBuilder();
			
		}
		else if(name.equals( tagAuthor ))
		{
			
			inAuthor = false;         //No longer in <author/>
			if(inItem && currentItem != null && currentAuthor != null )
			{
				currentItem.Author = currentAuthor.toString();
			}
			currentAuthor = new StringBuilder();         //reset for next instance
			
		}
		else if(name.equals( tagDate))
		{
			inDate = false;                                //no longer in <date/>	
			if (inItem)
			{
				if(currentItem != null && currentTimeStamp != null)
					currentItem.Timestamp = currentTimeStamp.toString();				
			}
			else if(inFeed)
			{
				currentFeed.Timestamp = currentTimeStamp.toString();
			}

			currentTimeStamp = new StringBuilder();
			
		}
		else if( name.equals(tagEnclosure )) 
		{
			inEnclosure = false;                           //no longer in <enclosure/>
			if(currentItem != null && currentEnclosure != null)
			{
				String encContent = currentEnclosureContent.toString();
				if(encContent.startsWith(HTTPVALUE) )
				{
					currentEnclosure.setUrl(encContent);
				}
				else
				{
					currentEnclosure.setContent(encContent);
				}
				currentEnclosure.setBookmark(currentItem.Bookmark);
				currentItem.addEnclosure(currentEnclosure);
			}
		}
		//<articles> lists the valid articles of the feed
		else if(name.equals(tagArticles))
		{
			if(bookmarkItem != null && currentFeed != null)
			{
				bookmarkItem.purgeInvalidArticles(currentFeed.Id, sbArticles.toString());
			}
			inArticles = false;
		}
		//-----------------------------------------remains field-----------------------
		else if(name.equals(tagRemain))
		{
			inRemain = false;
		}
	}

	/**
	 * SAX may deliver one text node over several calls, so text is appended to builders that are
	 * reset at element boundaries. Inside an item, feed or bookmark, the first matching flag wins.
	 * Articles text is kept only in a channel outside those, and remain text only outside both.
	 */
	public void characters(char[] ch,int start,int length)
	{
		//--------------------------- START CHANNEL   FEED   BOOOKMARK --------------------------
		if(inItem || inFeed || inBookmark)
		{
			if(inLink)
			{
				if(currentItem != null || inFeed)
					currentLink.append(ch,start,length);
				
			}
			else if(inTitle)
			{
				if(currentItem != null || inFeed || inBookmark)
					currentTitle.append(ch,start,length);
				
			}
			else if(inAuthor)
			{
				if(currentItem != null)
					currentAuthor.append(ch,start,length);
				
			}
			else if(inDesc)
			{	
				if(currentItem != null)
					currentStory.append(ch,start,length);
				
			}
			else if(inDate)
			{
				if(currentItem != null || inFeed)
					currentTimeStamp.append(ch,start,length);
			
			}
			else if(inEnclosure)
			{
				if(currentEnclosureContent != null)
					currentEnclosureContent.append(ch,start,length);
			
			}
			else if(inWeb)
			{
				sbWeb.append(ch,start,length);
			}
			else if(inError)
			{
				error.append(ch,start,length);
			}
		}
		//------------------------- END CHANNEL   FEED   BOOOKMARK ----------------------------		
		else if(inChannel)
		{
			if(inArticles)
			{
				sbArticles.append(ch,start,length);
			}
		}
		else if(inRemain)
		{
			sbRemain.append(ch,start,length);
		}
		//---------------------- When Auth ---------------------------------
		if(inAuth && inToken)
		{
			authToken.append(ch,start,length);
		}
		
	}

}
