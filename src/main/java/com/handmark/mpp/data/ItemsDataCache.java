/*
 * Keeps the app's BookmarkItem categories in two collections: a map keyed by id for lookup and a
 * list for order. It also holds the user's stock symbol lists, per-category tab counters, a queue
 * of image requests and a background prefetch of full story text. getInstance creates the one
 * instance and fills it from a cache file through Deserialize, and SaveToCache writes it back
 * through Serialize. Changes set iDirty, and notifyPossibleChanges then calls the registered
 * observers. The prefetch runs in two steps: requestBoardingCall builds the work list, then
 * startBoardingCall runs it on its own thread, which posts progress messages to a Handler.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemsDataCache implements ISerializable {
	protected static final String TAG = "ItemsDataCache";
	private static final String FILENAME = "itemsdatacache.dat";
	private static final String PREFS_NAME = "reports";

    /**
     * Query-string keys that getReports puts before each URL-encoded list it builds.
     */
    static final String TB0 = "&tb0=";
    static final String TB1 = "&tb1=";
    static final String TB2 = "&tb2=";
    static final String TBN = "&tbn=";

	/**
	 * Created on first use by getInstance; until then SaveToCache returns false.
	 */
	protected static ItemsDataCache _SingleInstance = null;
	
	/**
	 * Comma-separated symbols with no spaces, written first to the cache file and read back first
	 * by Deserialize.
	 */
	private String mMyStocks = "";
	private String mInvalidStocks = "";
	private List<DataSetObserver> observers = null;
	
	/**
	 * The first call loads the cache file before returning, so callers see the restored category
	 * ids from the start.
	 */
	public static ItemsDataCache getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new ItemsDataCache();
			_SingleInstance.LoadFromCache();
		}
		return _SingleInstance;
	}

	/**
	 * Only notifyPossibleChanges reads this flag, to decide whether observers are called.
	 */
	public void setDirty() {
		iDirty = true;
	}

    /**
     * Passes this instance to CacheFileTool as the ISerializable target, so the load goes through
     * Deserialize below.
     */
    protected boolean LoadFromCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		return tool.Load(this);
	}

	/**
	 * Static entry point; returns false when no instance has been created yet.
	 */
	public static boolean SaveToCache() {
		if (_SingleInstance != null)
			return _SingleInstance.InternalSaveToCache();
		return false;
	}
	
	protected boolean InternalSaveToCache() {
		boolean bRet = false;
		Log.i(TAG, "InternalSaveToCachhe:" + FILENAME);
		// The file is written only when more than one category is held. For example, a list
		// holding only the GSAVED item leaves the old file in place and returns false.
		if (Items.size() > 1) {
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
			bRet = tool.Save(this);
		} else
			Log.w(TAG, "Cache is gone, recovering... ");
		return bRet;
	}

    public void EnforceLimits(String id) {
        cacheMonitor.EnforceLimits(id);
    }
	
	/** Clears the device cache of a BookmarkItem and drops it from the map, leaving the list untouched.
	 * @param catID Id for the BookmarkItem
	 */
	public void clearGroupHash(String catID) {
		BookmarkItem item = getBookmarkItemById(catID);
		if (item != null) {
            item.clearDeviceCache();
			ItemsMap.remove(item.Id);
			setDirty();
		}		
	}

	/**
	 * Rebuilds the list from the map, so items dropped by clearGroupHash also leave the list. The
	 * new order follows HashMap iteration, not insertion order.
	 */
	public void initArrayFromHash() {
		Items.clear();
		Items.addAll(ItemsMap.values());
		setDirty();
	}

    public void clearCategoryCache(String catID) {
        BookmarkItem item = getBookmarkItemById(catID);
        if (item != null) {
            clearGroupCache(item);
        }
    }

    /**
     * Unlike clearGroupHash, this removes the item from both the map and the list.
     */
    public void clearGroupCache(BookmarkItem cat) {
        if (cat != null) {
            cat.clearDeviceCache();
            ItemsMap.remove(cat.Id);
            Items.remove(cat);
            setDirty();
        }
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter the cache itself.
     */
    public ArrayList<BookmarkItem> getAllBookmarkItems() {
		return Items;
	}
	
	/**
	 * A comma follows every id. Ids A and B give "A,B,", and an empty list gives an empty string.
	 */
	public String getAllBookmarkItemsIds() {		
		synchronized (Items) {
			StringBuilder bmarkIds = new StringBuilder();

            for (BookmarkItem fItem : Items) {
                bmarkIds.append(fItem.Id).append(",");
            }
			return bmarkIds.toString();
		}
	}
	
	/**
	 * A duplicate id is rejected with false, which keeps the map and the list holding the same
	 * items.
	 */
	public boolean AddBookmarkItem(BookmarkItem bookmarkItem) {
		if (ItemsMap.containsKey(bookmarkItem.Id))
			return false;
		ItemsMap.put(bookmarkItem.Id, bookmarkItem);
		Items.add(bookmarkItem);
		setDirty();
		return true;
	}

	/**
	 * Stores the value through AppSettings. Observers are called only when notifyObservers is
	 * true, and iDirty is left unchanged.
	 */
	public void setTopBookmark(Context context, String value, boolean notifyObservers) {
		AppSettings.getInstance(context).setTopBookmark(value);
		if(notifyObservers) {
			onChanged();
		}
	}

    public void notifyPossibleChanges() {
        if(iDirty) {
            onChanged();
        }
    }

    public int getBookmarksItemsCount() {
		return Items.size();
	}
	
	/**
	 * Returns null for any index outside the list instead of throwing.
	 */
	public BookmarkItem getBookmarkItem(int ndx) {
		if ((ndx >= 0) && (ndx < Items.size()))
			return Items.get(ndx);
		return null;
	}

	public String getBookmarkItemId(int ndx) {
		if ((ndx >= 0) && (ndx < Items.size()))
			return Items.get(ndx).Id;
		return null;
	}

    /**
     * The first call creates the GSAVED category with a localized label and registers it. Later
     * calls return that same item.
     */
    public BookmarkItem getBookmarkForSaved() {
        BookmarkItem savedBookmark = getBookmarkItemById("GSAVED");
        if (savedBookmark==null) {
            savedBookmark = new BookmarkItem("GSAVED");
            savedBookmark.Label = Configuration.getApplicationContext().getString(R.string.saved);
            AddBookmarkItem(savedBookmark);
        }
        return savedBookmark;
    }

    /**
     * Checks the map first. An unknown id gets a new item only if GroupDataCache knows a Bookmark
     * with that id; otherwise, as with a null id, the result is null. The add happens under the
     * Items lock.
     */
    public BookmarkItem getBookmarkItemById(final String id) {
            synchronized (Items) {
                if (id == null)
                    return null;
                if (ItemsMap.containsKey(id))
                    return ItemsMap.get(id);

                // Unknown id: register and return a new item for a known bookmark
                Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(id);
                if (bMark != null) {
                    BookmarkItem bItem = new BookmarkItem(id);
                    bItem.Label = bMark.Label;
                    AddBookmarkItem(bItem);
                    bItem.SetDirty();
                    return bItem;
                }
                return null;
            }
	}

    public boolean isUserAccountFeed(String link) {
        Feed metaCategory = GroupDataCache.getInstance().getFeedByLink(link);

        if (metaCategory != null) {
            return true;
        }
        return false;
    }

    /**
     * The caller always gets a new list that it may change freely. The last category used is kept
     * in mCurrentBookmark, so repeated calls for the same id skip the lookup. An unknown id gives
     * an empty list.
     */
    public List<Story> getStoriesForBookmarkItem(String ID) {

        ArrayList<Story> rItems = new ArrayList<Story>();

        if (mCurrentBookmark != null) {
            if (mCurrentBookmark.Id.equals(ID)) {
                if (!mCurrentBookmark.IsLoaded()) {
                    mCurrentBookmark.LoadBookmarkItem(false);
                }
                rItems.addAll(mCurrentBookmark.Items);
                return rItems;
            }
        }

        BookmarkItem bItem = getBookmarkItemById(ID);
        if (bItem != null) {
            if (!bItem.IsLoaded()) {
                bItem.LoadBookmarkItem(false);
            }
            rItems.addAll(bItem.Items);
            mCurrentBookmark = bItem;
            return rItems;
        }
        return rItems;
    }

    /**
     * Searches in two passes. The first looks only at categories already in memory, so nothing is
     * loaded when the story is found there. The second loads each remaining category in list order
     * until the story turns up, and those categories stay loaded. Returns null if no category has
     * the story.
     */
    public Story FindStory(String storyID) {
        synchronized (Items) {
            int count = Items.size();
            for (int i = 0; i < count; i++) {
                BookmarkItem item = Items.get(i);
                if (item.IsLoaded()) {
                    Story story = item.FindStory(storyID);
                    if (story != null)
                        return story;
                }
            }

            for (int i = 0; i < count; i++) {
                BookmarkItem item = Items.get(i);
                if (!item.IsLoaded()) {
                    item.LoadBookmarkItem(false);
                    Story story = item.FindStory(storyID);
                    if (story != null)
                        return story;
                }
            }
            return null;
        }
    }

    /**
     * Uses the same mCurrentBookmark shortcut as getStoriesForBookmarkItem and loads the category
     * first when needed.
     */
    public void MarkAllRead(String ID) {
        BookmarkItem bItem;
        if (mCurrentBookmark != null) {
            if (mCurrentBookmark.Id.equals(ID)) {
                if (!mCurrentBookmark.IsLoaded()) {
                    mCurrentBookmark.LoadBookmarkItem(false);
                }
                mCurrentBookmark.MarkAllRead();
                return;
            }
        }
        bItem = getBookmarkItemById(ID);
        if (bItem != null) {
            if (!bItem.IsLoaded()) {
                bItem.LoadBookmarkItem(false);
            }
            mCurrentBookmark = bItem;
            bItem.MarkAllRead();
        }
    }


    public void freeAllFullImages() {
        int count = Items.size();
        for (int i = 0; i < count; i++) {
            BookmarkItem item = Items.get(i);
            item.freeAllFullImages();
        }
    }


    /**
     * Counters for one category, keyed by id, with tab holding its label. saveReports persists
     * only t1 and t2, and loadReports restores t0 as 0.
     */
    class ReportItem {
        public String id = "";
        private String tab = "";
        private int t0 = 0;
        private int t1 = 0;
        private int t2 = 0;

        public ReportItem(String id, String tab) {
            this.id = id;
            this.tab = tab;
        }

        public ReportItem(String id, String tab, int t0, int t1, int t2) {
            this.id = id;
            this.tab = tab;
            this.t0 = t0;
            this.t1 = t1;
            this.t2 = t2;
        }

        public String getId() {
            return id;
        }

        public String getTab() {
            return tab;
        }

        public int getT0() {
            return t0;
        }

        public int getT1() {
            return t1;
        }

        public int getT2() {
            return t2;
        }

        public void addT0() {
            t0++;
        }

        public void addT1() {
            t1++;
        }

        public void addT2() {
            t2++;
        }


    }

    /**
     * Clears the map and the totals and writes the empty lists with a size of 0 right away.
     */
    public void resetReports() {
        reportMap.clear();
        t0 = t1 = t2 = 0;
        saveReports();
    }

    /**
     * Reports are stored as four parallel comma lists plus a count. Entry i of each list belongs
     * to the same report, and reports_size sets how many are read. A label's commas are kept as
     * %2C and its percent signs as %25.
     */
    private void loadReports() {

        try {
            SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String t1_str = settings.getString("reports_t1", "");
            String t2_str = settings.getString("reports_t2", "");
            String tn_str = settings.getString("reports_tn", "");
            String id_str = settings.getString("reports_id", "");
            // A limit of -1 keeps trailing empty fields, so an empty last label still has a slot.
            // For example, "a,,".split(",", -1) gives three entries.
            String t1t[] = t1_str.split(",", -1);
            String t2t[] = t2_str.split(",", -1);
            String tn[] = tn_str.split(",", -1);
            String id[] = id_str.split(",", -1);
            // The count comes from reports_size, not from the array lengths.
            int count = settings.getInt("reports_size", 0);
            for (int i = 0; i < count; i++) {
                int t1_int = Utils.ParseInteger(t1t[i]);
                int t2_int = Utils.ParseInteger(t2t[i]);
                // Decodes in the reverse order of saveReports. A literal label "%2C" is stored as
                // "%252C". Decoding %2C first leaves "%252C" unchanged, and then %25 turns it into
                // "%2C". The opposite order would give ",".
                ReportItem group = new ReportItem(id[i], tn[i].replace("%2C", ",").replace("%25", "%"), 0, t1_int, t2_int);
                reportMap.put(group.getId(), group);
            }
        }
        catch(NumberFormatException e) {
            Log.w(TAG, e.getMessage());
        }

    }
    /**
     * A single pass over the map appends to all four builders, so position i matches across the
     * lists even though HashMap order is arbitrary.
     */
    public void saveReports() {

        SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        StringBuilder t1_str = new StringBuilder();
        StringBuilder t2_str = new StringBuilder();
        StringBuilder tn_str = new StringBuilder();
        StringBuilder id_str = new StringBuilder();
        boolean addComma = false;
        for (ReportItem group : reportMap.values()) {
            if (addComma) {
                t1_str.append(",");
                tn_str.append(",");
                t2_str.append(",");
                id_str.append(",");
            }
            t1_str.append(group.getT1());
            t2_str.append(group.getT2());
            // A comma in a label is escaped so that it doesn't split the list.
            tn_str.append(group.getTab().replace("%", "%25").replace(",", "%2C"));
            id_str.append(group.getId());
            addComma = true;
        }
        editor.putString("reports_t1", t1_str.toString());
        editor.putString("reports_t2", t2_str.toString());
        editor.putString("reports_tn", tn_str.toString());
        editor.putString("reports_id", id_str.toString());
        editor.putInt("reports_size", reportMap.size());

        // Commit the edits!
        editor.commit();
    }

    /**
     * As a side effect, recomputes the totals returned by getT1 and getT2 and sets t0 to 0. Labels
     * are URL-encoded only. For example, t1 values 3 and 0 with t2 values 1 and 2 give
     * "&tb1=3%2C0&tb2=1%2C2&tbn=…". When both totals are 0, the result is an empty string.
     */
    public String getReports() {
        StringBuilder reports = new StringBuilder();
        StringBuilder t1_str = new StringBuilder();
        StringBuilder t2_str = new StringBuilder();
        StringBuilder tn_str = new StringBuilder();
        boolean addComma = false;
        t0 = t1 = t2 = 0;
        for (ReportItem group : reportMap.values()) {
            if (addComma) {
                t1_str.append(",");
                tn_str.append(",");
                t2_str.append(",");
            }
            t1_str.append(group.getT1());
            t2_str.append(group.getT2());
            tn_str.append(group.getTab());
            addComma = true;
            t1+=group.getT1();
            t2+=group.getT2();
        }
        if ((t1+t2)>0) {
            reports.append(TB1).append(URLEncoder.encode(t1_str.toString()));
            reports.append(TB2).append(URLEncoder.encode(t2_str.toString()));
            reports.append(TBN).append(URLEncoder.encode(tn_str.toString()));
        }
        return (reports.toString());
    }

    /**
     * Creates a report with zero counters the first time an id is seen. For an existing report,
     * the stored label is kept and the new Label is ignored.
     */
    public void addT0(String id, String Label) {
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id, Label);
        }
        if (group != null) {
            group.addT0();
            reportMap.put(id, group);
        }
    }

    /**
     * Same flow as addT0, for the t1 counter.
     */
    public void addT1(String id, String Label) {
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id, Label);
        }
        if (group != null) {
            group.addT1();
            reportMap.put(id, group);
        }

    }

    /**
     * Same flow as addT0, for the t2 counter.
     */
    public void addT2(String id, String Label) {
        ReportItem group = reportMap.get(id);
        if (group == null) {
            group = new ReportItem(id, Label);
        }
        if (group != null) {
            group.addT2();
            reportMap.put(id, group);
        }
    }

    /**
     * Totals change only when getReports recomputes them or resetReports clears them.
     */
    public int getT0() {
        return t0;
    }

    public int getT1() {
        return t1;
    }

    public int getT2() {
        return t2;
    }

    @Override
	public boolean Deserialize(DataInputStream reader, String version) throws IOException {
		mMyStocks = reader.readUTF();
		mInvalidStocks = reader.readUTF();
		int count = reader.readInt();
		for (int i = 0; i < count; i++) {
			try {
				String bookmarkId = reader.readUTF();
                getBookmarkItemById(bookmarkId);
			} catch (IOException e) {
				Log.w(TAG, "IOException");
			}
		}
        loadReports();
        return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// When the list is empty, nothing is written but true is still returned. Each item's
		// stories are stored through its own SaveBookmarkItem, not in this stream.
		synchronized (Items) {
			int count = Items.size();
			if (count > 0) {
				writer.writeUTF(mMyStocks);
				writer.writeUTF(mInvalidStocks);
				writer.writeInt(count);
				for (int i = 0; i < count; i++) {
					BookmarkItem bItem = Items.get(i);
					writer.writeUTF(bItem.Id);
					if (bItem != null)
						bItem.SaveBookmarkItem();
					else
						Log.w(TAG, "NULL BookmarkItem!");
				}
			} else
				Log.e(TAG, "ATEMPT TO SAVE INVALID ITEMS CACHE!");
		}
		return true;
	}

    /**
     * Monitor for wait and notify between the image-request pushers and the image worker.
     */
    private static Object csImageThread = new Object();

    /**
     * Walks the list built by requestBoardingCall. A BookmarkItem entry makes it the current
     * category and saves the previous one. A Story with a full-story link is fetched by running
     * MppContent on this thread. One state object is reused for every message, so a handler that
     * reads it later may see newer values.
     */
    Runnable boardingCallProcMpp = new Runnable() {
        @Override
        public void run() {
            BoardingCallState state = new BoardingCallState();
            state.cur_progress = bc_currentstory;
            state.max_progress = bc_totalstories;
            Message msg = null;
            if (boardingCallListener != null) {
                msg = boardingCallListener.obtainMessage(bc_initialize, state);
                boardingCallListener.sendMessage(msg);
            }
            int count = boardingCallItems.size();
            for (int i = 0; i < count; i++) {
                // Checked before each entry, so a stop takes effect between fetches. The cleanup
                // below still runs.
                if(bc_interrupt)
                    break;
                Object item = boardingCallItems.get(i);
                if (item instanceof BookmarkItem) {
                    if (bcNewsCategory != null)
                        bcNewsCategory.SaveBookmarkItem();
                    BookmarkItem cItem = (BookmarkItem) item;
                    bcNewsCategory = cItem;
                    state.bItem = cItem;
                    if (boardingCallListener != null) {
                        msg = boardingCallListener.obtainMessage(bc_nextcategory, state);
                        boardingCallListener.sendMessage(msg);
                    }
                } else if (item instanceof Story) {
                    Story cStory = (Story) item;
                    if (cStory.getFullStoryLink() != null) {
                        MppContent content = new MppContent(null, (Story) item);
                        if (content != null)
                            content.run();
                        // Reports the count before the increment, so the first story is sent with
                        // progress 0.
                        state.cur_progress = bc_currentstory;
                        bc_currentstory++;
                        if (boardingCallListener != null) {
                            msg = boardingCallListener.obtainMessage(bc_nextstory, state);
                            boardingCallListener.sendMessage(msg);
                        }
                    }
                }
            }
            // Resets the list and counters so that a later requestBoardingCall starts fresh.
            boardingCallItems.clear();
            bc_totalstories = 0;
            bc_currentstory = 0;

            if (bcNewsCategory != null)
                bcNewsCategory.SaveBookmarkItem();
            if (boardingCallListener != null) {
                msg = boardingCallListener.obtainMessage(bc_complete, null);
                boardingCallListener.sendMessage(msg);
            }
        }
    };

    /**
     * If a run is still alive, only the listener is replaced, the current progress is sent and -1
     * is returned. Otherwise the list is rebuilt and the number of queued stories is returned. For
     * example, categories with 3 stories (1 needing text) and 2 stories (none needing text) give
     * [cat1, story, cat2] and return 1. A result of 0 means startBoardingCall will do nothing.
     */
    public int requestBoardingCall(final Handler listener) {
        int ret;
        if (activeBoardingCall!= null) {
            if(!activeBoardingCall.isAlive()) {
                activeBoardingCall = null;
            }
        }
        if (activeBoardingCall!=null) {
            boardingCallListener = listener;
            BoardingCallState state = new BoardingCallState();
            state.bItem = bcNewsCategory;
            state.cur_progress = bc_currentstory;
            state.max_progress = bc_totalstories;
            Message msg = listener.obtainMessage(bc_initialize, state);
            listener.sendMessage(msg);
            return -1;
        }
            boardingCallListener = listener;
            boardingCallItems.clear();
            bc_totalstories = 0;
            bc_currentstory = 0;
            // Collect every category followed by its stories that still need the full text
            int count = Items.size();
            for (int index = 0; index < count; index++) {
                BookmarkItem nCat = getBookmarkItem(index);
                if (nCat != null) {
                    nCat.LoadBookmarkItem(false);
                    int story_count = nCat.Items.size();
                    if (nCat.Items.size() > 0) {
                        boardingCallItems.add(nCat);
                        for (int s = 0; s < story_count; s++) {
                            Story story = nCat.Items.get(s);
                            if (story.needsFullStory()) {
                                // Marks the category changed because its stories will get full
                                // text during the run.
                                nCat.SetDirty();
                                boardingCallItems.add(story);
                                bc_totalstories++;
                            }
                        }
                    }
                }
            }
            if (bc_totalstories > 0) {
                BoardingCallState state = new BoardingCallState();
                // bcNewsCategory still holds the last category of any earlier run, or null.
                state.bItem = bcNewsCategory;
                state.cur_progress = bc_currentstory;
                state.max_progress = bc_totalstories;
                Message msg = listener.obtainMessage(bc_initialize, state);
                listener.sendMessage(msg);
            }
            ret = bc_totalstories;
        return ret;
    }


    /**
     * Needs a prior requestBoardingCall with a positive count. Messages go to the Handler that
     * call stored.
     */
    public void startBoardingCall(final Handler listener) {
        if (bc_totalstories > 0 ) {
            if (activeBoardingCall == null || !activeBoardingCall.isAlive()) {
                bc_interrupt = false;
                activeBoardingCall = new Thread(boardingCallProcMpp);
                activeBoardingCall.start();
            }
        }
    }

    /**
     * The thread keeps running without messages; requestBoardingCall can attach a new listener.
     */
    public void removeBoardingCallListener(final Handler listener) {
        boardingCallListener = null;
    }

    /**
     * Clearing the listener first means an interrupted run sends no completion message.
     */
    public void stopBoardingCall(final Handler listener) {
        boardingCallListener = null;
        if (activeBoardingCall!=null)
            bc_interrupt = true;
    }
    CacheMonitor cacheMonitor = new CacheMonitor();
	/**
	 * Holds the same items as Items. The add and remove methods keep both in step, except
	 * clearGroupHash.
	 */
	protected HashMap<String, BookmarkItem> ItemsMap = new HashMap<String, BookmarkItem>();
	protected ArrayList<BookmarkItem> Items = new ArrayList<BookmarkItem>();
	protected HashMap<String, ReportItem> reportMap = new HashMap<String, ReportItem>();

    /**
     * The category last used by getStoriesForBookmarkItem or MarkAllRead.
     */
    protected BookmarkItem mCurrentBookmark = null;

    protected List<Object> boardingCallItems = new ArrayList<Object>();
    protected Handler boardingCallListener = null;
    protected BookmarkItem bcNewsCategory = null;
    protected Thread activeBoardingCall = null;
    /**
     * Values for Message.what sent to boardingCallListener.
     */
    public static final int bc_initialize = 0;
    public static final int bc_nextcategory = 1;
    public static final int bc_nextstory = 2;
    public static final int bc_complete = 3;
    protected int bc_totalstories = 0;
    protected int bc_currentstory = 0;
    protected boolean bc_interrupt = false;
    public class BoardingCallState {
        public BookmarkItem bItem = null;
        public int max_progress = 0;
        public int cur_progress = 0;
    }

    private Thread mImageThread = null;
    private final List<Runnable> mImageRequests = new ArrayList<Runnable>();
    /**
     * True while the worker drains the queue; pushers skip the notify then.
     */
    private boolean iBusy = false;
    private boolean iDirty = false;


    private int t0 = 0;
    private int t1 = 0;
    private int t2 = 0;

    /**
     * Inserting at the head makes this request run before the ones already queued.
     */
    public void pushImageRequestAtFront(Runnable item) {
        startImageThread();
        synchronized (mImageRequests) {
            mImageRequests.add(0,item);
        }
        if (!iBusy) {
            synchronized (csImageThread) {
                try {
                    csImageThread.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Appends, so this request runs after those already queued.
     */
    public void pushImageRequest(Runnable item) {
        startImageThread();
        synchronized (mImageRequests) {
            mImageRequests.add(item);
        }
        if (!iBusy) {
            synchronized (csImageThread) {
                try {
                    csImageThread.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes from the head, giving first-in first-out order apart from requests pushed to the
     * front.
     */
    private Runnable popImageRequest() {
        Runnable item = null;
        synchronized (mImageRequests) {
            if (mImageRequests.size()>0) {
                item = mImageRequests.get(0);
                mImageRequests.remove(0);
            }
            return item;
        }
    }

    private int queuedImageRequests() {
        synchronized (mImageRequests) {
            return mImageRequests.size();
        }
    }

    /**
     * Starts one worker per instance. Once set, mImageThread is never replaced.
     */
    private void startImageThread() {
        if (mImageThread==null) {
            mImageThread = new Thread(mImageProc);
            mImageThread.setPriority(Thread.MIN_PRIORITY);
            mImageThread.start();
        }
    }
    // Waits for a notify, then drains the queued image requests
    private final Runnable mImageProc = new Runnable() {
        public void run() {
            // The worker holds the monitor while it runs requests and releases it only inside
            // wait. A pusher's notify therefore blocks until the worker is waiting.
            synchronized (csImageThread) {
                try {
                    while (true) {
                        // A request pushed while the worker was busy got no notify, so the worker
                        // waits only when nothing is queued.
                        if (queuedImageRequests() == 0)
                            csImageThread.wait();
                        iBusy = true;
                        while (true) {
                            Runnable req = popImageRequest();
                            if (req != null)
                                req.run();
                            else
                                break;
                        }
                        iBusy=false;
                    }
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The list is created on first registration, and an observer already registered is not added
     * again.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
		if(observers == null) {
			observers = new ArrayList<DataSetObserver>();
		}
		if(!observers.contains(observer)) {
			observers.add(observer);
		}
	}
	
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if(observers != null) {
			observers.remove(observer);			
		}
	}
	
	/**
	 * Observers are called in registration order. A NullPointerException from one is logged and
	 * skips the rest.
	 */
	protected void onChanged() {
		try {
			if(observers != null) {
				int count = observers.size();
				for (int i=0; i<count; i++) {
					 observers.get(i).onChanged();
				}
			}
		}
		catch(NullPointerException e) {
			Log.w(TAG,e);
		}
	}
	public String getMyStocks() {
		return mMyStocks;
	}
	
	public String getInvalidStocks() {
		return mInvalidStocks;
	}
	
	public void clearInvalidStocks() {
		mInvalidStocks = "";
	}
	
	public void clearMyStocks() {
		mMyStocks = "";
	}
	
	/**
	 * Matches whole symbols of the comma list, so "AB" is not present when only "ABC" is listed.
	 */
	public boolean stockItemExists(final String symbol) {
		final String value = getMyStocks();
		return ("," + value + ",").contains("," + symbol + ",");
	}

    /**
     * Appends without checking for duplicates, then removes the symbol from the user's list. That
     * removal sets iDirty only when the list was not empty.
     */
    public void addInvalidStockItem(final String symbol) {
		if (!mInvalidStocks.equals("")) {
			mInvalidStocks += ",";
		}
		mInvalidStocks += symbol;
		
		removeMyStocksItem(symbol);
	}

    /**
     * Uppercases first, so "ibm" is stored and checked as "IBM".
     */
    public void addMyStocksItem(final String symbol) {
        String s = symbol.toUpperCase();
        if (stockItemExists(s)==false) {
            if (!mMyStocks.equals("")) {
                mMyStocks += ",";
            }
            mMyStocks += s;
            setDirty();
        }
    }

	/**
	 * Uses an exact, case-sensitive match and removes every copy. For example, "IBM,AAPL,IBM"
	 * without IBM becomes "AAPL". An empty list returns without setting iDirty.
	 */
	public void removeMyStocksItem(final String symbol) {
		String value = getMyStocks();
		if (!value.equals("")) {
			String[] stocks = value.split(",");
			value = "";
			for (int i = 0; i < stocks.length; i++) {
				if (!stocks[i].equals(symbol)) {
					if (!value.equals("")) {
						value += ",";
					}
					value += stocks[i];
				}
			}
			mMyStocks = value;
			setDirty();
		}
	}
	
}
