/*
 * Downloads the gzip-compressed catalog of bookmarks and feeds and builds it into a temporary
 * GroupDataCache. ConstructPOST asks for the configured catalog in gzip format with the password
 * and locale. ProcessResponse unzips the inherited response bytes and runs a SAX handler that
 * walks nested bookmark elements as a tree under a root bookmark, links each feed to its enclosing
 * bookmark, and collects default bookmark ids in mDefaults. When at least one feed was parsed, the
 * app settings are marked browseable. Callers read the results through getCatalogCache and
 * getDefaults once the response has been processed.
 */
package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppBrowser extends MppServerBase 
{
    private static final String TAG = "hmark:MppBrowser";

    /**
     * Obtained once in the constructor; every parsed bookmark and feed is added here rather than
     * to the main cache.
     */
    private GroupDataCache gCacheTemp = null;
    /**
     * Read once at construction; when true, each closing bookmark that is a feed is added to the
     * defaults.
     */
    private boolean includeMyFeeds = false;
    
    private static final String CAT = "&cat="; 

    /**
     * Set by the handler as soon as any feed element starts.
     */
    private boolean mHasAdditionalContent = false;

    /**
     * Filled in parse order and not deduplicated: a bookmark id is added once per underscored feed
     * title inside it, and again on close when it is a feed and includeMyFeeds is on.
     */
    private final ArrayList<String> mDefaults = new ArrayList<String>();
    
    public MppBrowser(ISupportProgress iProgress)
    {
        super(iProgress);
        gCacheTemp = GroupDataCache.getTempInstance();
        includeMyFeeds = Configuration.isMyFeedsEnabled();
        SERVLET = "/browser?";
        
    }
    
    public GroupDataCache getCatalogCache()
    {
        return gCacheTemp;
    }
    
    public ArrayList<String> getDefaults()
    {
        return mDefaults;
    }

    public int getCallId()
    {
        return SuperCallConstants.MppBrowser;
    }

    @Override
    protected void initialze_proxy() 
    {
    }

    @Override
    protected String ConstructPOST()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructPOST());
        // "&cat=" and the catalog are appended as is, after the base parameters, not through
        // addParam.
        strBuilder.append(CAT);
        // The catalog value is appended raw right after "&cat=", with no separator or encoding
        // from addParam.
        strBuilder.append(Configuration.getCatalog());
        addParam(strBuilder, FORMAT, "gzip");
        addParam(strBuilder, PW, AppSettings.getInstance(Configuration.getApplicationContext()).getPassword());
        addParam(strBuilder, LOCALE, Configuration.getEdition());
        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException
    {
        try 
        {
            ByteArrayInputStream stm = new ByteArrayInputStream(data);
            // The request asks for gzip, so a reply that is not gzip makes this throw an
            // IOException, which is logged.
            GZIPInputStream gs = new GZIPInputStream(stm);
                      
            SAXParserFactory spf = SAXParserFactory.newInstance();
                      
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities are never fetched
            xr.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            myXmlHandler handler = new myXmlHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(gs));
            
            // if the catalogs has additional content.
            if(mHasAdditionalContent)
            {
                // Only ever set to true here; a catalog without feeds leaves the setting
                // unchanged.
                AppSettings.getInstance(Configuration.getApplicationContext()).setIsBrowseable(true);
            }
        } 
        catch (IOException e) 
        {
            Log.e(TAG, e.toString());
        }
        catch (SAXException e) 
        {
            Log.e(TAG, e.toString());
        }

        catch(ParserConfigurationException e)
        {
            Log.e(TAG, e.toString());
        } 
        // Returns true even after an error; the cache then holds whatever was parsed before it.
        return true;
    }

    private class myXmlHandler extends DefaultHandler
    {
        private static final String tagBookmark = "bookmark";
        private static final String tagFeed = "feed";
        private static final String tagTitle = "title";

        private static final String tagLink = "link";

        private boolean inLink = false;
        private boolean inTitle = false;

        private static final String id = "id";

        /**
         * Feed ids are prefixed "F" and bookmark ids "G", so id "12" becomes "F12" for a feed and
         * "G12" for a bookmark.
         */
        private static final String catPrfx = "F";
        private static final String grpPrfx = "G";
        private static final String attrPrefix = "[";
        private boolean inFeed = false;
        /**
         * Stays false until the first bookmark element creates the root bookmark "G000".
         */
        private boolean accountChanged = false;
        /**
         * The innermost open bookmark; null until the first bookmark element, and moved up and
         * down as bookmarks open and close.
         */
        private Bookmark currentBookmark = null;
        private Feed currentFeed = null;
        private StringBuilder sbTitle = new StringBuilder();
        private StringBuilder sbLink = new StringBuilder();


        @Override
        public void startElement(String uri, String name, String qName, Attributes atts)
        {
            if(name.equals(tagBookmark))
            {
                if (!accountChanged)
                {
                    // Add a root bookmark before the first bookmark of the catalog.
                    Bookmark rootBookmark = new Bookmark();
                    rootBookmark.Id = grpPrfx + "000";
                    gCacheTemp.addBookmark(rootBookmark);
                    currentBookmark = rootBookmark;
                    accountChanged = true;
                }
                
                // bookmarks
            	String bID = grpPrfx + atts.getValue(id);
                // Each new bookmark becomes a child of the current one, so <bookmark
                // id="5"><bookmark id="7"> builds G000 → G5 → G7.
                Bookmark bookmark = new Bookmark();
                bookmark.Id = bID;
                bookmark.setParentId(currentBookmark.Id);
                currentBookmark.addElement(bID);
                currentBookmark = bookmark;
                gCacheTemp.addBookmark(bookmark);
            }
            else if(name.equals(tagFeed))
            {
            	// feeds
            	String fID =  catPrfx + atts.getValue(id);
                currentFeed = new Feed();
                // A feed outside any bookmark gets no BookmarkId.
                if (currentBookmark != null)
                {
                    currentFeed.BookmarkId = currentBookmark.Id;
                }
                currentFeed.Id = fID;
                gCacheTemp.addFeed(currentFeed);
                mHasAdditionalContent = true;
                inFeed = true;
            }

            else if (name.equals(tagTitle))
            {
            	// feeds title
                sbTitle = new StringBuilder();
                inTitle = true;
            }

            else if (name.equals(tagLink))
            {
            	// feeds link
                sbLink = new StringBuilder();
                inLink = true;
            }

        }
        @Override
        public void endElement(String uri, String name, String qName) throws SAXException
        {
        	// bookmarks & feeds
            if(name.equals(tagBookmark))
            {
            	// Bookmark ends are where feed-type bookmarks are recorded as defaults, only when
            	// includeMyFeeds is on.
            	if(includeMyFeeds && currentBookmark.isFeed())
            	{
            		mDefaults.add(currentBookmark.Id);
            	}
                // Steps back to the parent by looking it up in the cache; closing G5 returns to
                // G000, which is itself never closed.
                currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
            }
            else if (name.equals(tagFeed))
            {
                // The feed id is attached to its bookmark only when the feed ends.
                if (currentBookmark != null)
                    currentBookmark.addElement(currentFeed.Id);
                inFeed = false;
            }

            else if(name.equals(tagTitle))
            {
                String label = sbTitle.toString();
                // For bookmarks, everything up to the first ". " is dropped. For all titles,
                // everything from the first "[" is cut off, and a bookmark keeps it as its
                // attributes. "2. Sports [x]" becomes "Sports ", keeping the trailing space.
                int idx = label.indexOf(". ");
                if (!inFeed && idx != -1)
                {
                    label = label.substring(idx+2);
                }
                idx = label.indexOf("[");
                String attrs = "";
                if (idx != -1)
                {
                    attrs = label.substring(idx);
                    label = label.substring(0,idx);
                }
                // A feed title containing "_" marks its bookmark as a default, and every
                // underscore is removed from the label, so "_News" becomes "News".
                if(inFeed)
                {
                  if (label.indexOf('_') != -1 && currentBookmark != null)
                  {                	  
                	  mDefaults.add(currentBookmark.Id);
                  }
                  currentFeed.Label = label.replaceAll("_", "");
                }
                else
                {
                	// Bookmarks get an empty attribute string when the title has no "[".
                	currentBookmark.setAttribute(attrs);
                	currentBookmark.Label = label;
                }
                inTitle = false;
            }
            else if (name.equals(tagLink))
            {
                    // A link is kept only inside a feed; links elsewhere are collected and
                    // dropped.
                    if (inFeed)
                    {
                    currentFeed.Link = sbLink.toString();
                    }
                    inLink = false;
            }
        }
        @Override
        public void characters(char ch[], int start, int length)
        {
            // Title wins when both flags are set, so link text inside a title is added to the
            // title.
            if(inTitle)
            {
                sbTitle.append(ch, start, length);
            }
            else if (inLink)
            {
                    sbLink.append(ch, start, length);
            }
        }

    }
}
