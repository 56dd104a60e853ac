/*
 * Fetches feed items for the whole account, for one bookmark, or for a remaining set of feeds, and
 * merges the gzip XML reply into the shared group and item caches. The constructors choose which
 * default bookmarks, bookmark, remain ids and tokens are used. mppRssInit then loads the saved
 * label, the pending reports and the item limit. ConstructURL adds the cache's t1 and t2 values
 * when they are non-zero, and ConstructPOST builds the body from the fields set earlier.
 * ProcessResponse parses the reply with MppRSSHandler, rebuilds the group cache and the saved
 * bookmark when the account has changed, reloads the bookmark items the handler flagged, and saves
 * both caches. While the reply still names remaining feeds, it starts another MppRSS on a new
 * thread, and the static IsLoading stays true across that chain.
 */
package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MppRSS extends MppRSSBase {
    static final String T0 = "t0";
    static final String T1 = "t1";
    static final String T2 = "t2";

    private static final String TAG = "hmark:MppRSS";

    // Static boolean on whether loading more items or not
    public static boolean IsLoading = false;
    /**
     * Every "F" character is removed from feed id and token strings with replace before they are
     * sent.
     */
    protected static final String F = "F";
    protected ArrayList<String> mDefaultBookmarks;
    protected Bookmark mBookmarkItem;
    
    protected GroupDataCache gCache = null;
    protected ItemsDataCache iCache = null;

    private boolean isError = false;
    
    protected String mBookmarkId = "", mRemain = null, Reporting = null, mTokens = null;
    protected String savedLabel;

    protected int MaxItems = 0;
   
    protected Bookmark mBookmark;
    protected boolean mSendTokens = true;
    /**
     * -1 means that mppRssInit uses the story count from the user's settings.
     */
    protected int mItemsCount = -1;

    /**
     * This constructor does not call mppRssInit. Reporting stays null and MaxItems stays 0, and
     * the empty default list adds no folder-add entries.
     */
    public MppRSS(ISupportProgress iProgress) {
        super(iProgress);
        mDefaultBookmarks = new ArrayList<String>();
        savedLabel = Configuration.getApplicationContext().getString(R.string.saved);
    }

    /**
     * Used for the remain chain. mBookmark stays null here, so the item limit is always sent, and
     * ProcessResponse stores a new last-updated time.
     */
    public MppRSS(ISupportProgress iProgress, String bookmark, String remain, String tokens) {
        super(iProgress);
        mDefaultBookmarks = null;
        mBookmarkId = bookmark;
        mSendTokens = true;
        mRemain = remain;
        mTokens = tokens;
        
        mppRssInit();
    }

    /**
     * mTokens starts null, so when bSendTokens is true, ConstructPOST reads the tokens from the
     * group cache.
     */
    public MppRSS(ISupportProgress iProgress, String remain, boolean bSendTokens) {
        super(iProgress);
        mDefaultBookmarks = null;
        mBookmark = null;
        mSendTokens = bSendTokens;
        mRemain = remain;
        
        mppRssInit();

    }

    public MppRSS(ISupportProgress iProgress, ArrayList<String> defaultBookmarks,
            Bookmark bookmark, int count, boolean sendTokens) {
        super(iProgress);
        mDefaultBookmarks = defaultBookmarks;

        mBookmark = bookmark;
        mSendTokens = sendTokens;
        mItemsCount = count;
        if (mBookmark != null) {
            // The remain list is the bookmark's feed ids with each "F" removed. With no bookmark,
            // mRemain stays null and ConstructPOST sends favfeed=1 instead.
            mRemain = GroupDataCache.getInstance().getFeedIds(mBookmark.Id).replace(F, "");
        }

        mppRssInit();
    }

    protected void mppRssInit() {
         
        savedLabel = Configuration.getApplicationContext().getString(R.string.saved);
        
        Reporting = ItemsDataCache.getInstance().getReports();

        if (mBookmark != null) {
            mBookmarkId = mBookmark.Id;
        }

        // Example: count -1 gives the setting's number of stories, and count 10 gives 10.
        MaxItems = (mItemsCount == -1 ? AppSettings.getInstance(Configuration.getApplicationContext()).getNumStories()
                : mItemsCount);
     
        if (mDefaultBookmarks != null) {
            
            Log.i(TAG, "Populating account");
        }
    }

    public boolean isResponeError() {
        return isError;
    }
    
    public String getTokens() {
        return mTokens;
    }
    
    @Override
    public int getCallId() {
        return SuperCallConstants.MppRSS;
}
    
    @Override
        protected void initialze_proxy() {
    }
    
    protected String ConstructBaseURL() {
        return super.ConstructPOST();
    }
    
    @Override
    protected String ConstructURL() {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(super.ConstructURL());
        int t1 = ItemsDataCache.getInstance().getT1();

        if (t1 != 0) {
            addParam(strBuilder, T1, "" + t1);
        }

        int t2 = ItemsDataCache.getInstance().getT2();
        if (t2 != 0) {
            addParam(strBuilder, T2, "" + t2);
        }

        return strBuilder.toString();
    }

    @Override
    protected String ConstructPOST() {
        String fAddParam = "";
        
        if (mDefaultBookmarks != null) {
            StringBuilder sbFolderAddParam = new StringBuilder();
            String cat = Configuration.getCatalog();
            for (String id: mDefaultBookmarks) {
                // Each entry joins the id with every "G" removed, the catalog, and "_" with \r
                // between them. For example, id "G12" with catalog "abc" gives "12\rabc\r_".
                addParam(sbFolderAddParam, FOLDERADD, String.format("%s\r%s\r_", id.replace("G", ""), cat));
        }
            fAddParam = sbFolderAddParam.toString();
        }

        
        StringBuilder strBuilder = new StringBuilder();

            strBuilder.append(super.ConstructPOST());
            strBuilder.append(fAddParam);
        // Exactly one of remain or favfeed=1 is sent.
        if (mRemain != null) {
            addParam(strBuilder, REMAIN, mRemain);
        } else {
            addParam(strBuilder, FAVFEED, "1");
        }

        // store and unlimited bookmarks get no item limit
        if (mBookmark != null) {
            if ((!mBookmark.isStore()) && (!mBookmark.noLimit())) {
                addParam(strBuilder, MAXITEMS, ""+MaxItems);
            }
        } else {
            // With no bookmark, the limit is always sent.
            addParam(strBuilder, MAXITEMS, ""+MaxItems);
        }
        
        addParam(strBuilder, MAXSIZE, "200");
        if (mSendTokens) {
            // Tokens are read from the cache only once and then kept in mTokens, so a rebuilt
            // POST, getTokens and the chained request all use the same value.
            if (mTokens == null)
            mTokens = GroupDataCache.getInstance().getTokens(Configuration.getApplicationContext()).replace(F, "");
            addParam(strBuilder, TOKENS, mTokens);
        }

        // Reporting was captured in mppRssInit, and ProcessResponse clears the cache's reports
        // before it parses.
        if(Reporting != null)
            strBuilder.append(Reporting);
        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException{
        try {
        	// Set before parsing starts, so other code sees a load in progress during the whole
        	// merge.
        	IsLoading = true;

            gCache = GroupDataCache.getInstance();
            iCache = ItemsDataCache.getInstance();

            // The reports sent with this request are cleared here, even if the parse that follows
            // fails.
            iCache.resetReports();

            ByteArrayInputStream stm = new ByteArrayInputStream(data);
            GZIPInputStream gs = new GZIPInputStream(stm);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            XMLReader xr = spf.newSAXParser().getXMLReader();
            MppRSSHandler handler = new MppRSSHandler(mProgress);
            xr.setContentHandler(handler);
            xr.parse(new InputSource(gs));
            gs.close();
            // The handler's feed error decides isError, which replaces any earlier value.
            isError = handler.hasFeedError();
            // Only requests without a bookmark object stamp the last-updated time. Chained remain
            // requests count as such requests.
            if (mBookmark == null)
            AppSettings.getInstance(Configuration.getApplicationContext()).setLastUpdated(new Date().getTime());

            if(handler.getAccountChanged()) {
                // The new cache replaces the shared instance, so gCache must be read again or it
                // would still point at the old cache.
                GroupDataCache.replaceInstance(handler.getNewCache());
                gCache = GroupDataCache.getInstance();

                    // The new cache gets a local saved bookmark GSAVED under G000, linked from the
                    // root, together with a non-browsable feed FSAVED.
                    Bookmark sBookmark = new Bookmark("GSAVED", savedLabel, "FSAVED");
                    sBookmark.setAttribute("[saved]");
                sBookmark.setParentId("G000");
                    gCache.addBookmark(sBookmark);
                Bookmark root = gCache.getRootBookmark();
                        root.addElement("GSAVED");

                Feed sfeed = new Feed("FSAVED", savedLabel);
                        sfeed.setAttribute("[saved]");
                        sfeed.setBrowseable(false);
                        sfeed.setBookmarkId("GSAVED");
                gCache.addFeed(sfeed);

                BookmarkItem bItem;
                int count = iCache.getBookmarksItemsCount();
                // Item groups whose bookmark is missing from the new cache are cleared, except
                // GSAVED. initArrayFromHash then rebuilds the item list from what is left.
                for (int i = 0; i < count; i++) {
                    bItem = iCache.getBookmarkItem(i);
                    if ( !bItem.Id.equals("GSAVED") && gCache.getBookmarkById(bItem.Id) == null)  {
                        iCache.clearGroupHash(bItem.Id);
                    }
                }
                iCache.initArrayFromHash();

                 // A saved item is created only if none exists. It is marked dirty so that it gets
                 // saved.
                 if (iCache.getBookmarkItemById("GSAVED") == null) {
                    BookmarkItem savedBItem = new BookmarkItem("GSAVED");
                        savedBItem.Label = savedLabel;
                        savedBItem.SetDirty();
                    iCache.AddBookmarkItem(savedBItem);
                 }

                 GroupDataCache.getInstance().setParentAccountModifiedFlag();
                 GroupDataCache.SaveToCache();

            }

            
            // The map's values are bookmark ids. Each one is reloaded, and any id without an item
            // is logged and skipped.
            HashMap<String, String> sortItems = handler.getItemsToSort();
            Log.i(TAG, "Items to sort:" + sortItems.size());
            if (sortItems.size() > 0) {
               
                for( String bMarkId : sortItems.values()) {
                    BookmarkItem bItem = iCache.getBookmarkItemById(bMarkId);
                    if (bItem == null ) {
                        Log.e(TAG, "Item is null"+bMarkId);
                        continue;
                    }
                    bItem.LoadBookmarkItem(false);
                }  
                
            }
                
            
            // Saved after the reloads so the stored cache includes the updated items.
            ItemsDataCache.SaveToCache();
            
            // Notify UI that something has changed 
               ItemsDataCache.getInstance().notifyPossibleChanges();

            GroupDataCache.getInstance().resetNotifications();
   
            // check for remain
            if(handler.getRemain().length() > 0) {
                MppRSS next = new MppRSS(null, mBookmarkId, handler.getRemain(), mTokens);
                new Thread(next).start();
            } else {
                IsLoading = false;
            }
        }
        catch(IOException ioe) {
            Log.e(TAG,ioe.toString());
            isError = true;
            IsLoading = false;
        }
        catch(SAXException se){
            Log.e(TAG,se.toString());
            isError = true;
            IsLoading = false;
        } catch (ParserConfigurationException e) {
            Log.e(TAG,e.toString());
        }
        // Always returns true. Callers read failures through isResponeError.
        return true;
    }

}
