/*
 * Holds one news item: its text, flags, attribute tokens and enclosures, with lazy parsers for
 * stock, market, commodity and currency figures. Incoming text goes either straight to storyText
 * or into HtmlText, depending on the attributes; pending HTML becomes plain text on first read
 * through getStoryText or in a ParseHtml run, both locked on the story. Market getters parse Title
 * and storyText once and cache the parts in private fields, so setAttribute and the text setters
 * should run before them. Serialize and Deserialize write and read the fields in one fixed order.
 * Read-state changes and synthesized thumbnails mark the owning bookmark dirty through
 * ItemsDataCache.
 */
package com.handmark.mpp.data;

import android.database.DataSetObserver;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Story
{
	protected static final String TAG = "hmark:Story";
	public String Author = "";
	public String Bookmark = "";
	public String Feed = "";
	public String Title = "";
	public String TitleId = "0";
	public String TitleHtml = "";
	/**
	 * Plain text as shown; it is filled directly for most attributed items, or from HtmlText once
	 * that is converted.
	 */
	public String storyText = "";
	/**
	 * HTML still waiting for conversion into storyText; it is set back to empty once converted, so
	 * a non-empty value means "not yet parsed".
	 */
	public String HtmlText = "";
	public String Id = "";
	public boolean Summary = true;
	public boolean HasImage = false; 
	public boolean HasVideo = false;
	public boolean Paid = false;
	public int imageSize;
	public String ImageCaption = "";
	public String ImageCredit = "";
	public String VideoURL = "";
	public String Timestamp = "";
	public boolean Saved = false;
	public String Link = "";
	public View imageView = null;
	/**
	 * While set, needsFullStory reports false; resetRequestState clears it again.
	 */
	private boolean hasAlreadyRequestedFullStory = false;
	
	/**
	 * Changed only through setStoryRead, so that observers and the bookmark learn of each change.
	 */
	private boolean _ReadStory = false;
	/**
	 * Kept in insertion order; addEnclosure gives each enclosure its list position as its ID, and
	 * getThumbnail may insert at the front.
	 */
	private ArrayList<Enclosure> enclosures = null;
		
	/**
	 * Raw attribute string, written back unchanged by Serialize so that Deserialize can rebuild
	 * the list from it.
	 */
	private String attrs = "";
	/**
	 * Cached millisecond timestamp; -1 means Timestamp has not been parsed yet.
	 */
	private long dtTS = -1;
	/**
	 * Set once the title has been split into company, symbol, price and change, so the split runs
	 * at most once after it succeeds.
	 */
	private boolean bMarketTitleParsed = false;
	private boolean bMarketStoryParsed = false;
	
	private String symbol = "";
	private String company = "";
	private String price = "";
	private String change = "";
	private String currFrom = "";
	private String currTo = "";
	/**
	 * -1 means either not looked up yet or an unknown code, so unknown codes are looked up again
	 * on each call.
	 */
	private int currImage = -1;
	
	/**
	 * Commodity caches; an empty comdName means getCommodityName has not derived them yet, and
	 * comdDesc is only filled by that call.
	 */
	private String comdName = "";
	private String comdDesc = "";
	private String comdPrice = "";
	
	/**
	 * Null until parseMarketStory first runs; it then maps the key constants below to the values
	 * taken from the story text.
	 */
	private HashMap<String, String> parsedValues = null;
	//---------------------------------------------------------------------
	// Observers
	//---------------------------------------------------------------------
	private List<DataSetObserver> observers = null;

	/**
	 * setAttribute produces Keyword and Feed, but only the other kinds have is-tests here.
	 */
	public enum Attributes
	{
		Commodity, Currency, Market, Stock,
		Keyword, Feed, Readonly, Photo, Video, Store, Schedule,
	}
	/**
	 * Null until setAttribute runs; it can hold duplicates, since tokens are appended without
	 * checking.
	 */
	private ArrayList<Attributes> attributes = null;
	//---------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------
	protected static final String htmlType = "text/html"; 
	protected static final String imageType = "image/jpeg"; 
	/**
	 * Tokens as they appear inside the attribute string; matching is exact and case-sensitive.
	 */
	private static final String commodity = "commodity"; 
	private static final String currency = "currency"; 
	private static final String market = "market"; 
	private static final String stock = "stock"; 
	private static final String keyword = "keyword"; 
	private static final String feed = "feed"; 
	private static final String readonly = "readonly"; 
	private static final String photo = "photo"; 
	private static final String video = "video"; 
	private static final String store = "store"; 
	private static final String schedule = "schedule"; 
	private static final String EMPTY = "";
	private static final String NA = "N/A";
	private static final String TAB = "\t";
	private static final String NEWLINE = "\n";
	
	/**
	 * Keys into parsedValues, one per labelled figure in a market story.
	 */
	private static final String OPEN = "open";
	private static final String LAST = "last";
	private static final String CHANGE = "change";
	private static final String PERCENT = "percent";
	private static final String HIGH = "high";
	private static final String LOW = "low";
	private static final String WEEKRANGE = "weekrange";
	private static final String VOLUME = "volume";
	private static final String AVGVOLUME = "avgvolume";
	private static final String DIVIDEND = "dividend";

	public Story()
	{
	}
	//---------------------------------------------------------------------
	// Copy constructor
	//---------------------------------------------------------------------
	public Story(final Story other)
	{
		Bookmark = other.Bookmark;
		Feed = other.Feed;
		Title = other.Title;
		TitleHtml = other.TitleHtml;
		storyText = other.storyText;
		Id = other.Id;
		Summary = other.Summary;
		HasImage = other.HasImage;
		HasVideo = other.HasVideo;
		ImageCaption = other.ImageCaption;
		ImageCredit = other.ImageCredit;
		VideoURL = other.VideoURL;
		Timestamp = other.Timestamp;
		observers = other.observers;
		hasAlreadyRequestedFullStory = other.hasAlreadyRequestedFullStory;
		_ReadStory = other._ReadStory;
		
		// Not copied, so the copy parses Timestamp again on its first getTimestamp call.
		dtTS = -1;
		Link = other.Link;
		imageSize = other.imageSize;
		enclosures = other.enclosures;

		attributes = other.attributes;
		attrs = other.attrs;
		bMarketTitleParsed = other.bMarketTitleParsed;
		symbol = other.symbol;
		company = other.company;
		price = other.price;
		change = other.change;
		currFrom = other.currFrom;
		currTo = other.currTo;
		currImage = other.currImage;
		
		comdName = other.comdName;
		comdDesc = other.comdDesc;
		comdPrice = other.comdPrice;

		parsedValues = other.parsedValues;
		HtmlText = other.HtmlText;
		TitleId = other.TitleId;
		bMarketStoryParsed = other.bMarketStoryParsed;
	}

	public String toString()
	{
		return "Story:" + Title;
	}

	/**
	 * Two stories are equal when their TitleId strings match, or when both are null; no other
	 * field takes part.
	 */
	public boolean equals(Object nItem)
	{
		if(nItem instanceof Story)
		{
			String otherId = ((Story)nItem).TitleId;
			return TitleId == null ? otherId == null : TitleId.equals(otherId);
		}
		return false;
	}

	public String getTitleId() {
		return this.TitleId;
	}

	public void setTitleId(String titleId) {
		this.TitleId = titleId;
	}
	//---------------------------------------------------------------------
	// getFullStoryLink
	//---------------------------------------------------------------------
	public String getFullStoryLink()
	{
		String link = null;
		
		Enclosure encl = getFSEnclosure();
		if(encl == null)
		{
			link = isSchedule() ? null : Link;
		}
		else
		{
			String url = encl.getUrl();
			if(!url.equals(EMPTY))link = url;
		}
		
		return link;
	}
	//---------------------------------------------------------------------
	// getStoryText
	//---------------------------------------------------------------------
    public String getStoryText()
    {
    	synchronized (this)
    	{
	    	if(HtmlText.length() > 0)
	    	{
				// Parse html code
	    		final Spanned text = Html.fromHtml(HtmlText);
	    		storyText = text.toString();
	    		HtmlText = EMPTY;
				while(storyText.startsWith(NEWLINE) || storyText.startsWith(TAB))
				{
					storyText = storyText.substring(1);
				}
	    	}
    	}
		
		return storyText;
	}
	//---------------------------------------------------------------------
	// setSummaryText
	//---------------------------------------------------------------------
    public void setSummaryText(String text)
	{
        if(isAttributed() && !isCommodity() && !isCurrency())
        {
        	storyText = new String(text);
        }
        else
        {
    		HtmlText = new String(text);
        }
    	Summary = true;
	}
	//---------------------------------------------------------------------
	// setSummaryText
	//---------------------------------------------------------------------
    public void setSummaryText(StringBuilder text)
	{
        if(isAttributed() && !isCommodity() && !isCurrency())
        {
        	storyText = text.toString();
        }
        else
        {
    		HtmlText = text.toString();
        }
    	Summary = true;
	}
	//---------------------------------------------------------------------
	// setFullText
	//---------------------------------------------------------------------
	public void setFullText(String text)
	{
    	synchronized (this)
    	{
	        if(isAttributed() && !isVideo() && !isCommodity() && !isCurrency()) storyText = text;
	        else
	        {
	        	HtmlText = text;
	        	storyText = EMPTY;
	        }
	        Summary = false;
	    }
    }

    /**
     * Parsed once and cached; a parsed value of 0 or less is not kept, so such timestamps are
     * parsed again on every call.
     */
    public long getTimestamp()
    {
		if(dtTS <= 0)dtTS = Utils.ParseTimestamp(Timestamp).getTime();
		return dtTS;
	}

	/**
	 * Asks each enclosure to drop its image; the enclosures themselves stay in the list.
	 */
	public void freeFullImages()
	{
		if(enclosures != null)
		{
			int count = enclosures.size();
			for(int i = 0; i < count; i++)
			{
				enclosures.get(i).imageRemove();
			}
		}
	}
	//---------------------------------------------------------------------
	// isFullStory
	//---------------------------------------------------------------------
	public boolean isFullStory()
	{
		return !Summary;
	}
	//---------------------------------------------------------------------
	// needsFullStory
	//---------------------------------------------------------------------
	public boolean needsFullStory()
	{
		if(isAttributed())return false;
		return(Summary && !hasAlreadyRequestedFullStory);
	}

	public void resetRequestState()
	{
		hasAlreadyRequestedFullStory = false;
	}

	public boolean getIsStoryRead()
	{
		return _ReadStory;
	}

	/**
	 * Only an actual change has effects: the owning bookmark, looked up by the Bookmark id, is
	 * marked dirty, and every registered observer gets onInvalidated.
	 */
	public void setStoryRead(boolean value)
	{
		if(_ReadStory != value)
		{
			_ReadStory = value;
			
			// Mark bookmark dirty
			BookmarkItem item = ItemsDataCache.getInstance().getBookmarkItemById(Bookmark);
			if(item != null)item.SetDirty();
			
			if(observers != null)
			{
				int count = observers.size();
				for(int i = 0; i < count; i++)
				{
					observers.get(i).onInvalidated();
				}
			}
		}
	}
    
	//---------------------------------------------------------------------
	// setAttribute
	//---------------------------------------------------------------------
	public void setAttribute(String attr)
	{
		if(attributes == null)attributes = new ArrayList<Attributes>();
		
		attrs = attr;
		if(attrs.length() > 0)
		{
			String[] arr = attrs.substring(1, attrs.length() - 1).split(",");
			for(String ele : arr)
			{
				if(ele.equals(commodity))attributes.add(Attributes.Commodity);
				else if(ele.equals(currency))attributes.add(Attributes.Currency);
				else if(ele.equals(market))attributes.add(Attributes.Market);
				else if(ele.equals(photo))attributes.add(Attributes.Photo);
				else if(ele.equals(video))attributes.add(Attributes.Video);
				else if(ele.equals(store))attributes.add(Attributes.Store);
				else if(ele.equals(stock))attributes.add(Attributes.Stock);
				else if(ele.equals(feed))attributes.add(Attributes.Feed);
				else if(ele.equals(keyword))attributes.add(Attributes.Keyword);
				else if(ele.equals(readonly))attributes.add(Attributes.Readonly);
				else if(ele.equals(schedule))attributes.add(Attributes.Schedule);
			}
		}
	}
	//---------------------------------------------------------------------
	// isAttributed
	//---------------------------------------------------------------------
	public boolean isAttributed()
	{
		return attributes != null && attributes.size() > 0;
	}
	//---------------------------------------------------------------------
	// isMarket
	//---------------------------------------------------------------------
	public boolean isMarket()
	{
		return attributes == null ? false : attributes.contains(Attributes.Market);
	}
	//---------------------------------------------------------------------
	// isPhoto
	//---------------------------------------------------------------------
	public boolean isPhoto()
	{
		return attributes == null ? false : attributes.contains(Attributes.Photo);
	}
	//---------------------------------------------------------------------
	// isStore
	//---------------------------------------------------------------------
	public boolean isStore()
	{
		return attributes == null ? false : attributes.contains(Attributes.Store);
	}
	//---------------------------------------------------------------------
	// isVideo
	//---------------------------------------------------------------------
	public boolean isVideo()
	{
		return attributes == null ? false : attributes.contains(Attributes.Video);
	}
	//---------------------------------------------------------------------
	// isSchedule
	//---------------------------------------------------------------------
	public boolean isSchedule()
	{
		return attributes == null ? false : attributes.contains(Attributes.Schedule);
	}
	//---------------------------------------------------------------------
	// isStock
	//---------------------------------------------------------------------
	public boolean isStock()
	{
		return attributes == null ? false : attributes.contains(Attributes.Stock);
	}
	//---------------------------------------------------------------------
	// isCommodity
	//---------------------------------------------------------------------
	public boolean isCommodity()
	{
		return attributes == null ? false : attributes.contains(Attributes.Commodity);
	}
	//---------------------------------------------------------------------
	// isCurrency
	//---------------------------------------------------------------------
	public boolean isCurrency()
	{
		return attributes == null ? false : attributes.contains(Attributes.Currency);
	}
	//---------------------------------------------------------------------
	// isReadonly
	//---------------------------------------------------------------------
	public boolean isReadonly()
	{
		return attributes == null ? false : attributes.contains(Attributes.Readonly);
	}
	//---------------------------------------------------------------------
	// isIndice
	//---------------------------------------------------------------------
	public boolean isIndice()
	{
		return attributes == null ? false : isMarket() && isReadonly();
	}

	public int getImageCount()
	{
		int count = 0;
		
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isImage())count++;
			}
		}
		
		return count;
	}
	//---------------------------------------------------------------------
	// getEnclouserAt
	//---------------------------------------------------------------------
	public Enclosure getEnclouserAt(int idx)
	{
		if((enclosures != null) && (idx >= 0) && (idx < enclosures.size()))return enclosures.get(idx);		
		return null;
	}

	public Enclosure getFSEnclosure()
	{
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isFullstory())return item;
			}
		}
		
		return null;
	}

	public String getVideoUrl()
	{
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isVideo())return item.getUrl();
			}
		}
		
		return null;
	}

	/**
	 * Builds a new list on each call, so callers may change it without touching the story's own
	 * list.
	 */
	public ArrayList<Enclosure> getImages()
	{
		ArrayList<Enclosure> images = new ArrayList<Enclosure>();
		
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isImage())images.add(item);
			}
		}
		
		return images;
	}

	public Enclosure firstImageEnclosure()
	{
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isImage())return item;
			}
		}
		
		return null;
	}
	//---------------------------------------------------------------------
	// isValidStock
	//---------------------------------------------------------------------
    public boolean isValidStock()
    {
    	return !getCompanyName().equals("Unknown");
    }
	//---------------------------------------------------------------------
	// getSymbol
	//---------------------------------------------------------------------
	public String getSymbol()
	{
		if(!bMarketTitleParsed)parseMarketTitle();
		
		if(isCommodity() && symbol.equals(EMPTY) && (company.length() > 0))
		{
			int idx = company.indexOf(", ");
			symbol = company.substring(0, idx);
			company = company.substring(idx + 2);
		}
		
		return symbol;
	}
	//---------------------------------------------------------------------
	// getCompanyName
	//---------------------------------------------------------------------
	public String getCompanyName()
	{
		// A title without "(" leaves the flag unset, so every call retries the parse and logs a
		// warning again.
		if(!bMarketTitleParsed)parseMarketTitle();
		return company;
	}
	//---------------------------------------------------------------------
	// getPrice
	//---------------------------------------------------------------------
	public String getPrice()
	{
		if(!bMarketTitleParsed)parseMarketTitle();
		return price;
	}
	//---------------------------------------------------------------------
	// getChange
	//---------------------------------------------------------------------
	public String getChange()
	{
		if(!bMarketTitleParsed)parseMarketTitle();
		// A change of "N/A" is returned as empty so that the numeric callers below skip it.
		return change.equals(NA) ? EMPTY : change;
	}
	//---------------------------------------------------------------------
	// getPercentChange
	//---------------------------------------------------------------------
	public String getPercentChange()
	{
		float p = 0;
		float c = 0;
		String ret = "";
		
		try
		{
			String value = getPrice();
			value = value.replace("$", EMPTY);
			value = value.replace("USX", EMPTY);
			if(!value.equals(EMPTY))p = Float.parseFloat(value);
			
			if(p > 0)
			{
				value = getChange();
				if(!value.equals(EMPTY))c = Float.parseFloat(value);
				float p_chng = (c / p) * 100;
				ret = String.format("%4.2f%%", p_chng);
			}
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	//---------------------------------------------------------------------
	// getChangeDir
	//---------------------------------------------------------------------
	public int getChangeDir()
	{
		float c = 0;
		
		try
		{
			String value = getChange();
			if(!value.equals(EMPTY))c = Float.parseFloat(value);
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return c > 0 ? 1 : (c < 0 ? -1 : 0);
	}
	//---------------------------------------------------------------------
	// getCommodityName
	//---------------------------------------------------------------------
	public String getCommodityName()
	{
		if(comdName.equals(EMPTY))
		{
			String temp = getCompanyName();
			int idx = temp.indexOf(',');
			if(idx != -1)
			{
				comdName = temp.substring(0, idx);
				comdDesc = temp.substring(idx + 1);
			}
			else
			{
				// Without a comma, words ending in a lowercase letter join the name. The first
				// other word becomes the name only if the name is still empty; later ones go to
				// the description. "Crude Oil WTI" gives name "Crude Oil" and description "WTI".
				// An empty word, from an empty name or a double space, is skipped.
				String[] segments = temp.split(" ");
				for(String str : segments)
				{
					if(str.length() == 0)continue;
					char c = str.charAt(str.length() - 1);
					if(Character.isLowerCase(c))
					{
						if(comdName.length() > 0)comdName = comdName + " ";
						comdName = comdName + str;
					}
					else
					{
						if(comdName.equals(""))comdName = str;
						else
						{
							if(comdDesc.length() > 0)comdDesc = comdDesc + " ";
							comdDesc = comdDesc + str;
						}
					}
				}
			}
		}
		
		return comdName;
	}
	//---------------------------------------------------------------------
	// getCommodityDesc
	//---------------------------------------------------------------------
	public String getCommodityDesc()
	{
		return comdDesc;
	}
	//---------------------------------------------------------------------
	// getCommodityPrice
	//---------------------------------------------------------------------
	public String getCommodityPrice()
	{
		if(comdPrice.equals(EMPTY))
		{
			String text = getStoryText();

			int idx = text.indexOf("Last: ");
			if(idx != -1)comdPrice = text.substring(idx + 6).replace("\n\n", "");
		}
		
		return comdPrice;
	}
	//---------------------------------------------------------------------
	// getFromCurrency
	//---------------------------------------------------------------------
	public String getFromCurrency()
	{
		if(currFrom.equals(EMPTY))
		{
			String[] parts = getSymbol().split("/");
			if(parts.length == 2)
			{
				currFrom = parts[0];
				currTo = parts[1];
			}
		}
		
		return currFrom;
	}
	public String getToCurrency()
	{
		if(currTo.equals(EMPTY))
		{
			String[] parts = getSymbol().split("/");
			if(parts.length == 2)
			{
				currFrom = parts[0];
				currTo = parts[1];
			}
		}
		
		return currTo;
	}
	//---------------------------------------------------------------------
	// getCurrencyDesc
	//---------------------------------------------------------------------
	public String getCurrencyDesc()
	{
		return getToCurrency() + "/" + getFromCurrency();
	}
	//---------------------------------------------------------------------
	// Maps the target currency code to an image index, -1 if unknown
	//---------------------------------------------------------------------
	public int getCurrencyImageIndex()
	{
		// Compares the lowercased target code, so "EUR" and "eur" give the same index.
		if(currImage == -1)
		{
			String cur = getToCurrency().toLowerCase();
			
			if(cur.equals("aud"))currImage = 0;
			else if(cur.equals("br"))currImage = 1;
			else if(cur.equals("cad"))currImage = 2;
			else if(cur.equals("chf"))currImage = 3;
			else if(cur.equals("cn"))currImage = 4;
			else if(cur.equals("eg"))currImage = 5;
			else if(cur.equals("eur"))currImage = 6;
			else if(cur.equals("gbp"))currImage = 7;
			else if(cur.equals("hkd"))currImage = 8;
			else if(cur.equals("in"))currImage = 9;
			else if(cur.equals("jpy"))currImage = 10;
			else if(cur.equals("mxn"))currImage = 11;
			else if(cur.equals("nzd"))currImage = 12;
			else if(cur.equals("ru"))currImage = 13;
			else if(cur.equals("se"))currImage = 14;
			else if(cur.equals("sgd"))currImage = 15;
			else if(cur.equals("tr"))currImage = 16;
			else if(cur.equals("usd"))currImage = 17;
			else if(cur.equals("za"))currImage = 18;
			else currImage = -1;
		}
		
		return currImage;
	}
	//---------------------------------------------------------------------
	// getMarketOpen
	//---------------------------------------------------------------------
	public String getMarketOpen()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(OPEN) ? parsedValues.get(OPEN) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketLast
	//---------------------------------------------------------------------
	public String getMarketLast()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(LAST) ? parsedValues.get(LAST) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketChange
	//---------------------------------------------------------------------
	public String getMarketChange()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(CHANGE) ? parsedValues.get(CHANGE) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketPercent
	//---------------------------------------------------------------------
	public String getMarketPercent()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(PERCENT) ? parsedValues.get(PERCENT) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketHigh
	//---------------------------------------------------------------------
	public String getMarketHigh()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(HIGH) ? parsedValues.get(HIGH) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketLow
	//---------------------------------------------------------------------
	public String getMarketLow()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(LOW) ? parsedValues.get(LOW) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketWeekRange
	//---------------------------------------------------------------------
	public String getMarketWeekRange()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(WEEKRANGE) ? parsedValues.get(WEEKRANGE) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketVolume
	//---------------------------------------------------------------------
	public String getMarketVolume()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(VOLUME) ? parsedValues.get(VOLUME) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketAvgVolume
	//---------------------------------------------------------------------
	public String getMarketAvgVolume()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(AVGVOLUME) ? parsedValues.get(AVGVOLUME) : EMPTY;
	}
	//---------------------------------------------------------------------
	// getMarketDividend
	//---------------------------------------------------------------------
	public String getMarketDividend()
	{
		if(!bMarketStoryParsed)parseMarketStory();
		return parsedValues.containsKey(DIVIDEND) ? parsedValues.get(DIVIDEND) : EMPTY;
	}

	/**
	 * Counts only HTML enclosures, which are the related news items.
	 */
	public int getRelatedItemsCount()
	{
		int count = 0;
		
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isHTML())count++;
			}
		}
		
		return count;
	}

	/**
	 * The index counts HTML enclosures only: with [image, html, html], index 1 returns the third
	 * enclosure.
	 */
	public Enclosure getRelatedNewsItem(int idx)
	{
		int count = 0;
		
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isHTML())
				{
					if(count == idx)return item;
					count++; 
				}
			}
		}
		
		return null;
	}
	//---------------------------------------------------------------------
	// parseMarketTitle
	//---------------------------------------------------------------------
	private void parseMarketTitle()
	{
		int idx = Title.lastIndexOf("(");
		if(idx == -1)
		{
			Log.w(TAG, "Invalid Market title found (1)");
		}
		else
		{
			company = Title.substring(0, idx).trim();
			String temp = Title.substring(idx + 1);
			idx = temp.indexOf(") ");
			if(idx != -1)
			{
				symbol = temp.substring(0, idx).trim();
				temp = temp.substring(idx + 2);
				idx = temp.indexOf(" ");
				if(idx != -1)
				{
					price = temp.substring(0, idx).trim();
					change = temp.substring(idx + 1);
				}
				else
				{
					Log.w(TAG, "Invalid Market title found (3)");
				}
			}
			else
			{
				Log.w(TAG, "Invalid Market title found (2)");
			}
			
			// Mark parse as OK. 
			bMarketTitleParsed = true;
		}
	}

	/**
	 * After the label, the value is taken between the next "<b>" and the "</b>" after it, with any
	 * extra "<b>" removed: "Last: <b>12.30</b>" stores "12.30". A missing tag makes the substring
	 * throw, which is caught and logged, and empty values are not stored.
	 */
	private void parseMarketValue(String temp, String srch, String key)
	{
		try
		{
			int idx = temp.indexOf(srch);
			if(idx != -1)
			{
				// Search for beginning
				idx = temp.indexOf("<b>", idx);
				// end
				int endIdx = temp.indexOf("</b>", idx);
				// Get value
				String value = temp.substring(idx + 3, endIdx).replace("<b>", EMPTY);
				// Store the value
				if(!value .equals(""))
				{
					parsedValues.put(key, value);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	//---------------------------------------------------------------------
	// parseMarketStory
	//---------------------------------------------------------------------
	private void parseMarketStory()
	{
		if(parsedValues == null)parsedValues = new HashMap<String, String>();
		
		// Parse story
		String temp = storyText.replace("<br/>", EMPTY);
		parsedValues.clear();
		
		parseMarketValue(temp, "Last:", LAST);
		parseMarketValue(temp, "Open:", OPEN);
		parseMarketValue(temp, "Change:", CHANGE);
		parseMarketValue(temp, "Percent:", PERCENT);
		parseMarketValue(temp, "High:", HIGH);
		parseMarketValue(temp, "Low:", LOW);
		parseMarketValue(temp, "52-week range:", WEEKRANGE);
		parseMarketValue(temp, "Volume:", VOLUME);
		
		parseMarketValue(temp, "Avg. Volume:", AVGVOLUME);
		parseMarketValue(temp, "Dividend Per Share", DIVIDEND);
		
		// Mark done
		bMarketStoryParsed = true;
	}

    /**
     * An image with no content takes the story text for a summary or the title otherwise, and
     * becomes the caption when none is set; for photo items every new image replaces the caption.
     * The ID is the list size before adding, so the first enclosure gets 0.
     */
    public void addEnclosure(Enclosure encl)
    {
    	if(encl.isImage())
    	{
    		HasImage = true;
    		if(encl.getContent().equals(""))
    		{
    			if(Summary)encl.setContent(storyText);
    			else encl.setContent(Title);
    		}
    		if(ImageCaption.equals("") || isPhoto())ImageCaption = encl.getContent();
    	}
    	else if(encl.isVideo())
    	{
    		HasVideo = true;
    	}
    	else if(encl.isHTML())
    	{
    		// Related items need no extra handling
    	}

    	if(enclosures == null)enclosures = new ArrayList<Enclosure>();
    	encl.setID(enclosures.size());
    	
		enclosures.add(encl);
    }
	//---------------------------------------------------------------------
	// getThumbnail
	//---------------------------------------------------------------------
	public Enclosure getThumbnail()
	{
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isThumb())return item;
			}
			
			Enclosure thumb = getFirstImage();
			if(thumb != null)
			{
				thumb = new Enclosure("thumb", thumb.getUrl(), Id);
				thumb.setBookmark(Bookmark);
				enclosures.add(0, thumb);
				
				// Mark bookmark dirty
				BookmarkItem item = ItemsDataCache.getInstance().getBookmarkItemById(Bookmark);
				if(item != null)item.SetDirty();

				return thumb;
			}
			
		}
		return null;
	}
	//---------------------------------------------------------------------
	// getFirstImage
	//---------------------------------------------------------------------
	public Enclosure getFirstImage()
	{
		if(enclosures != null)
		{
			for(Enclosure item : enclosures)
			{
				if(item.isImage())return item;
			}
		}
		return null;
	}	
	//---------------------------------------------------------------------
	// getStoryUrl
	//---------------------------------------------------------------------
	public String getStoryUrl()
	{
		return Configuration.getShortUrlHost() + Id + Bookmark; 
	}

	/**
	 * An observer that is already registered is not added a second time.
	 */
	public void registerDataSetObserver(DataSetObserver observer)
	{
		if(observers == null)observers = new ArrayList<DataSetObserver>();
		if(!observers.contains(observer))observers.add(observer); 
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if(observers != null)observers.remove(observer);
	}

	/**
	 * Must read in exactly the order Serialize writes. The attribute string goes through
	 * setAttribute so the enum list is rebuilt, and the enclosure list is replaced, not appended
	 * to. Each enclosure gets the story id before its own Deserialize and the bookmark after it;
	 * IOExceptions from the stream propagate to the caller.
	 */
	public boolean Deserialize(DataInputStream reader, String version) throws IOException
	{
		Author = reader.readUTF();
		Bookmark = reader.readUTF();
		Feed = reader.readUTF();
		Title = reader.readUTF();
		storyText = reader.readUTF();
		Id = reader.readUTF();
		TitleId = reader.readUTF();
		Summary = reader.readBoolean();
		_ReadStory = reader.readBoolean();
		HasImage = reader.readBoolean();
		HasVideo = reader.readBoolean();
		Paid = reader.readBoolean();
		Timestamp = reader.readUTF();
		ImageCaption = reader.readUTF();
		ImageCredit = reader.readUTF();
		VideoURL = reader.readUTF();
		Saved = reader.readBoolean();
		TitleHtml = reader.readUTF();
		HtmlText = reader.readUTF();
		Link = reader.readUTF();
		setAttribute(reader.readUTF());
		int count = reader.readInt();
		enclosures = new ArrayList<Enclosure>();
		for(int i = 0; i < count; i++)
		{
			Enclosure item = new Enclosure();
			item.setStoryId(Id);
			item.Deserialize(reader, version);
			item.setBookmark(Bookmark);
			if(item != null)enclosures.add(item);
		}

		return true;
	}

	/**
	 * writeUTF throws on a null string and on text longer than 65535 encoded bytes, so every
	 * string field must be non-null and within that size. HtmlText is written as is, so
	 * unconverted HTML is still pending after a reload.
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeUTF(Author);
		writer.writeUTF(Bookmark);
		writer.writeUTF(Feed);
		writer.writeUTF(Title);
		writer.writeUTF(storyText);
		writer.writeUTF(Id);
		writer.writeUTF(TitleId);
		writer.writeBoolean(Summary);
		writer.writeBoolean(_ReadStory);
		writer.writeBoolean(HasImage);
		writer.writeBoolean(HasVideo);
		writer.writeBoolean(Paid);
		writer.writeUTF(Timestamp);
		writer.writeUTF(ImageCaption);
		writer.writeUTF(ImageCredit);
		writer.writeUTF(VideoURL);
		writer.writeBoolean(Saved);
		writer.writeUTF(TitleHtml);
		writer.writeUTF(HtmlText);
		writer.writeUTF(Link);
		// The raw string, not the enum list, is stored, so Deserialize depends on setAttribute to
		// rebuild the list.
		writer.writeUTF(attrs);
		if(enclosures != null)
		{
			int count = enclosures.size();
			writer.writeInt(count);
			for(int i = 0; i < count; i++)
			{
				enclosures.get(i).Serialize(writer);
			}
		}
		else writer.writeInt(0);

		return true;
	}

	public void reportViews()
	{
		BookmarkItem item = ItemsDataCache.getInstance().getBookmarkItemById(Bookmark);
		reportViews(item);
	}

	/**
	 * Full stories are counted through addT2 and summaries through addT1, both keyed by the
	 * bookmark's Id and Label; a null bookmark records nothing.
	 */
	public void reportViews(BookmarkItem item)
	{
		if(item != null)
		{
			if(isFullStory())ItemsDataCache.getInstance().addT2(item.Id, item.Label);
			else ItemsDataCache.getInstance().addT1(item.Id, item.Label);
		}
	}
	
	/**
	 * Converts pending HTML off the calling thread, holding the same story lock as getStoryText.
	 * It acts only on summaries and, unlike getStoryText, leaves leading newlines and tabs in
	 * place.
	 */
	class ParseHtml implements Runnable
	{
		public void run()
		{
			synchronized (Story.this)
			{
		    	if(!HtmlText.equals(EMPTY) && Summary)
		    	{
		    		final Spanned text = Html.fromHtml(HtmlText);
		    		storyText = text.toString();
					HtmlText = EMPTY;
		    	}
		    }
		}
	}
}
