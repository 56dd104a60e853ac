/*
 * Holds a single process-wide cache of bookmarks (groups) and feeds, plus subject metadata that
 * supplies images. Bookmarks and feeds are each kept in a list and in an id-keyed map. The add,
 * remove, clear and deserialize paths update list and map together. Each bookmark's
 * comma-separated content names its children: ids starting with 'G' are groups and ids starting
 * with 'F' are feeds, with G000 as the root. Traversal methods walk that tree with an explicit
 * stack. getInstance fills the singleton from a cache file through CacheFileTool, which calls
 * Deserialize, and saving writes it back through Serialize only when isAvailable holds.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.handmark.mpp.common.CacheFileTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Implements ISerializable so CacheFileTool can write this instance to a file and read it back.
 */
public class GroupDataCache implements ISerializable {
	private static final String TAG = "GroupDataCache";
	private static final String FILENAME = "groupcache.dat";	
	private static GroupDataCache _SingleInstance = null;
	/**
	 * Guards creation, replacement and unloading of _SingleInstance; the bookmark and feed
	 * collections use their own list objects as locks.
	 */
	private static final Object mLock = new Object();
	
	/**
	 * Set by setParentAccountModifiedFlag and read by isStructureModified; only resetNotifications
	 * clears it, so callers must reset it after reacting.
	 */
	private boolean mParentAccountChanged = false;
	
	/**
	 * The root's content lists the top-level items, and getTopBookmarkForId stops climbing at a
	 * bookmark whose containerId equals this id.
	 */
	public static final String rootGroupID = "G000";
	
	public boolean IsDirty() 
	{
		return _Dirty;
	}
	public void SetDirty()
	{
		_Dirty = true;
	}
	
    public boolean isStructureModified(){        
    	return mParentAccountChanged;
    }
    
    public void resetNotifications() {
    	mParentAccountChanged = false;
    }
    
    public void setParentAccountModifiedFlag() {
    	mParentAccountChanged = true;
    }
    
	/**
	 * Builds a separate, empty instance that is not registered as the singleton, so it can be
	 * filled and then passed to replaceInstance.
	 */
	public static GroupDataCache getTempInstance() {
		return new GroupDataCache();
	}
	
	/**
	 * Installs gCache only if isAvailable holds for it; otherwise the current singleton stays. The
	 * old instance is cleared first, so a caller still holding it sees empty collections.
	 */
	public static void replaceInstance(GroupDataCache gCache) {
		synchronized(mLock){
			if(gCache.isAvailable())
			{
				if (_SingleInstance != null)
					_SingleInstance.Clear();
				_SingleInstance = null;
				_SingleInstance = gCache;
			}
		}
	}
	
	/**
	 * Creates and loads the singleton on first use. An existing instance with zero bookmarks is
	 * thrown away and reloaded from the file. Loading happens while mLock is held.
	 */
	public static GroupDataCache getInstance() {
		synchronized(mLock){
			if (_SingleInstance == null) {
				_SingleInstance = new GroupDataCache();
				_SingleInstance.LoadFromCache();
			} else if (_SingleInstance.getBookmarks().size() == 0) {
				Log.e(TAG, "Singleton lost members !!!");							
				_SingleInstance = new GroupDataCache();
				_SingleInstance.LoadFromCache();
			} 
			return _SingleInstance;
		}
	}

	private GroupDataCache() {
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public List<Bookmark> getBookmarks() {
		return Bookmarks;
	}
	
	public HashMap<String, Bookmark> getBookmarksMap() {
		return bookmarksMap;
	}
	
	public HashMap<String, Feed> getFeedsMap() {
		return feedMap;
	}
		
	/**
	 * Collects every bookmark id in list order except the root's.
	 */
	public List<String> getAllBookmarkIds() {
		List<String> idlist = new ArrayList<String>();
		
		final int count = Bookmarks.size();
		for (int i = 0; i < count; i++) {
			Bookmark bookmark = Bookmarks.get(i);
			String id = bookmark.Id;
			if (!id.equals(rootGroupID))
				idlist.add(id);
		}
		
		return idlist;
	}

	/**
	 * Returns the first entry of the root's content that is a known bookmark, or "" if none is.
	 * Example: content "X,G2,G3" where X is not in the map gives "G2". The root bookmark must
	 * exist.
	 */
	public String getFirstTopBookmark() {
		Bookmark root = getRootBookmark();
		String[] content = root.getContent().split(",");
		for (String s : content) {
			Bookmark bmark = bookmarksMap.get(s);
			if(bmark != null){
				return bmark.Id;
			}			
		}
		return "";
	}
	
	/**
	 * Recurses up containerId links until it reaches a bookmark whose container is the root, so
	 * the result is the top-level ancestor or the bookmark itself. Every bookmark on the path must
	 * exist.
	 */
	public Bookmark getTopBookmarkForId(String bookmarkId) {
		Bookmark bmark = getBookmarkById(bookmarkId);
		if(bmark.containerId.equals(rootGroupID)) {			
			return bmark;			
		}		
		return getTopBookmarkForId(bmark.containerId);		
	}
		
	/**
	 * Resolves the content ids to bookmarks in content order and drops ids not in the map; an
	 * unknown bookmarkId yields an empty list.
	 */
	public ArrayList<Bookmark> getChildBookmarks(String bookmarkId) {
		ArrayList<Bookmark> blist = new ArrayList<Bookmark>();		
		Bookmark bmark = getBookmarkById(bookmarkId);
		if(bmark != null) {
			String[] content = bmark.getContent().split(",");
			for (String s : content) {
				Bookmark cBmark = bookmarksMap.get(s);
				if(cBmark != null){
					blist.add(cBmark);
				}			
			}
		}
		return blist;
	}
	
	/**
	 * Walks the children the same way as getChildBookmarks but returns their labels.
	 */
	public List<String> getChildBookmarkLabels(String bookmarkId) {
		List<String> blist = new ArrayList<String>();		
		Bookmark bmark = getBookmarkById(bookmarkId);
		if(bmark != null) {
			String[] content = bmark.getContent().split(",");
			for (String s : content) {
				Bookmark cBmark = bookmarksMap.get(s);
				if(cBmark != null){
					blist.add(cBmark.Label);
				}			
			}
		}
		return blist;		
	}
	
	public Bookmark getRootBookmark() {
		return getBookmarkById(rootGroupID);
	}
	
	/**
	 * Resolves the root's content to ids of known bookmarks only, in content order.
	 */
	public List<String> getTopLevelBookmarkIds() {
		List<String> idlist = new ArrayList<String>();
		
		Bookmark root = getRootBookmark();
		String[] content = root.getContent().split(",");
		for (String s : content) {
			Bookmark bmark = bookmarksMap.get(s);
			if(bmark != null){
				idlist.add(bmark.Id);
			}			
		}		
		
		return idlist;
	}
	
	public List<Bookmark> getTopLevelBookmarks() {
		List<Bookmark> blist = new ArrayList<Bookmark>();
		
		Bookmark root = getRootBookmark();
		String[] content = root.getContent().split(",");
		for (String s : content) {
			Bookmark bmark = bookmarksMap.get(s);
			if(bmark != null){
				blist.add(bmark);
			}			
		}		
		
		return blist;
	}

	public List<String> getDefaultBookmarkIds() {
		List<String> idlist = new ArrayList<String>();
		final int count = Bookmarks.size();
		for (int i = 0; i < count; i++) {
			Bookmark bookmark = Bookmarks.get(i);
			if (bookmark.isDefault())
				idlist.add(bookmark.Id);
		}
		return idlist;
	}
	
	/**
	 * Returns the first bookmark in list order that is a feed but not browseable, or null.
	 */
	public Bookmark getMyFeedsBookmark() {
		final int count = Bookmarks.size();
		for (int i = 0; i < count; i++) {
			Bookmark bookmark = Bookmarks.get(i);
			if (bookmark.isFeed() && !bookmark.isBrowseable())
				return bookmark;
		}
		return null;
	}
	
	public List<String> getAllFeedIds() {
		List<String> idlist = new ArrayList<String>();
				
		final int count = Feeds.size();
		for (int i = 0; i < count; i++) {
			Feed feed = Feeds.get(i);
			String id = feed.Id;			
			idlist.add(id);
		}
		
		return idlist;
	}
	
	/**
	 * Joins feed ids in list order with commas and no trailing separator, e.g. "F1,F2".
	 */
	public String getFeedsIds() {		
		StringBuilder feeds = new StringBuilder();		
		for (Feed feed : Feeds) {
			if (feeds.length() > 0) {
				feeds.append(",");
			}			
			feeds.append(feed.Id);
		}
		return feeds.toString();
	}
	
	/**
	 * Starts with the root token and then appends ";id,token" for each feed except FSAVED.
	 * Example: root token R, feeds F1 with token a and F2 with token b give "R;F1,a;F2,b".
	 */
	public String getTokens(Context context) {
		StringBuilder feeds = new StringBuilder();
		AppSettings setting = AppSettings.getInstance(context);
		feeds.append(setting.getRootToken());
		for (Feed feed : Feeds) {
			if(!feed.Id.equals("FSAVED")) {
				feeds.append(";");				
				feeds.append(feed.Id);
				feeds.append(",");					
				feeds.append(feed.Token);				
			}
		}
		return feeds.toString();
	}
	
	/**
	 * Depth-first walk: pop an id, split its content, push 'G' entries and count 'F' entries that
	 * resolve to a feed. A feed listed under two groups is counted once per listing.
	 */
	public int getFeedsCount(String bookmarkId) {			
		int feedsCount = 0;
				
		Stack<String> stack = new Stack<String>();		
		stack.push(bookmarkId);
		
		while (stack.size() > 0) {
			String id = stack.pop();
			Bookmark group = getBookmarkById(id);
			if(group != null) {
				String[] groups = group.getContent().split(",");
				for(int i = 0; i < groups.length; i++) {
					String str = groups[i];
					// Skips empty pieces, such as the single "" that split returns for an empty
					// content string.
					if(str.length() > 0) {
						if(str.charAt(0) == 'G') {
							stack.push(str);
						} else if(str.charAt(0) == 'F') {
							Feed feed = getFeedById(str);
							if(feed != null)
								feedsCount += 1;
						}
					}
				}
			}
		}
		return feedsCount;
	}
	
	/**
	 * Uses the same walk as getFeedsCount but appends ids. Stack order puts later groups first:
	 * for G1 with content "G2,G3,F1", the result is F1, then G3's feeds, then G2's feeds.
	 */
	public String getFeedIds(String bookmarkId) {			
		StringBuilder feeds = new StringBuilder();
		
		Stack<String> stack = new Stack<String>();		
		stack.push(bookmarkId);
		
		while (stack.size() > 0) {
			String id = stack.pop();
			Bookmark group = getBookmarkById(id);
			if(group != null) {
				String[] groups = group.getContent().split(",");
				for(int i = 0; i < groups.length; i++) {
					String str = groups[i];
					if(str.length() > 0) {
						if(str.charAt(0) == 'G') {
							stack.push(str);
						} else if(str.charAt(0) == 'F') {
							Feed feed = getFeedById(str);
							if(feed != null) {
								feeds.append(feed.Id);
								feeds.append(",");
							}
						}
					}
				}
			}
		}
		//remove the trailing ","
		String ids = "";
		// Drops the comma appended after the last id; with no feeds the result stays "".
		if(feeds.length() > 0) {
			feeds.deleteCharAt(feeds.length()-1);
			ids = feeds.toString();
		}
		
		return ids;
	}
	
	// expands group or feed ids to feed bookmarks
	public ArrayList<Bookmark> expandItemsToBookmarks(String itemsToExpand) {		
		// Pushes all input ids. Each popped group pushes its nested 'G' ids and is itself added if
		// it directly lists any 'F' id. A non-bookmark id starting with 'F' adds the bookmark
		// named by its feed's BookmarkId. contains() keeps the result free of duplicates.
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		Stack<String> stack = new Stack<String>();		
		String[] items = itemsToExpand.split(",");
		for(int i = 0; i < items.length; i++) {
			stack.push(items[i]);
		}
			
		while (stack.size() > 0) {
			String id = stack.pop();
			Bookmark group = getBookmarkById(id);
			if(group != null) {
				String[] groups = group.getContent().split(",");
				for(int i = 0; i < groups.length; i++) {
					String str = groups[i];
					if(str.length() > 0) {
						if(str.charAt(0) == 'G') {
							stack.push(str);
						} else if(str.charAt(0) == 'F') {
							// Adds the group, not the feed, and only once, even when several feed
							// ids in it reach this line.
							if(!bookmarks.contains(group)) { 
								bookmarks.add(group);
							}
						} 
					}
				}
			} else {
				if(id.length() > 0) {
					if(id.charAt(0) == 'F') {
						Feed feed = getFeedById(id);
						if(feed != null) {							
							Bookmark bItem = getBookmarkById(feed.BookmarkId);
							if(bItem != null && !bookmarks.contains(bItem)) {
								bookmarks.add(bItem);
							}
						}
					}
				}
			}			
		}	
		
		// Orders the result with BookmarkComparator; sorting is skipped for zero or one bookmark.
		BookmarkComparator comparator = new BookmarkComparator();
		if(bookmarks.size() > 1) {
			Collections.sort(bookmarks, comparator);
		}
		
		return bookmarks;
	}
	
	/**
	 * Joins the ids of the expanded bookmarks with commas, in sorted order.
	 */
	public String expandItemsToStringContents(String itemsToExpand) {
		StringBuilder bItemIds = new StringBuilder();
		
		ArrayList<Bookmark> bookmarks = expandItemsToBookmarks(itemsToExpand);
		for(Bookmark bmark : bookmarks) {
			if(bItemIds.length() > 0) {
				bItemIds.append(",");
			}
			bItemIds.append(bmark.Id);			
		} 
		return bItemIds.toString();
		
	}

	/**
	 * Requires at least two bookmarks and one feed; replaceInstance and InternalSaveToCache are
	 * gated on this.
	 */
	public boolean isAvailable() {
		return Bookmarks.size() > 1 && Feeds.size() > 0;
	}	

	/**
	 * Ignores a bookmark whose id is already mapped, keeping list and map in step; the Bookmarks
	 * list is the lock for both.
	 */
	public void addBookmark(Bookmark bookmark){
		synchronized (Bookmarks) {
			if(!bookmarksMap.containsKey(bookmark.Id)){
				bookmarksMap.put(bookmark.Id, bookmark);
				Bookmarks.add(bookmark);
			}
		}
	}
	/**
	 * Removes the bookmark from list and map under the Bookmarks lock; returns false for an
	 * unknown id.
	 */
	public boolean removeBookmark(String id) {
		boolean bRet = false;
		Bookmark group = getBookmarkById(id);
		synchronized (Bookmarks) {
			if(group != null) {
				if(Bookmarks.remove(group)) {
					bookmarksMap.remove(id);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Mirrors removeBookmark for feeds, under the Feeds lock.
	 */
	public boolean removeFeed(String id) {
		boolean bRet = false;
		Feed category = getFeedById(id);
		synchronized (Feeds) {
			if(category != null) {
				if(Feeds.remove(category)) {
					feedMap.remove(id);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	public void addFeed(Feed feed){
		synchronized (Feeds) {
			if(!feedMap.containsKey(feed.Id)) {
				feedMap.put(feed.Id, feed);
				Feeds.add(feed);
			}
		}
	}
	/**
	 * Appends with no duplicate check, unlike addBookmark and addFeed.
	 */
	public void addSubject(SubjectMetaData subject){
		synchronized (Subjects) {
			Subjects.add(subject);
		}
	}
	
	/**
	 * Upper-cases both sides for a case-insensitive match and returns the first hit in list order;
	 * a null or empty label gives null.
	 */
	public Bookmark findGroupByLabel(String label) {
		Bookmark rGroup = null;
		synchronized (Bookmarks) {
			if (label != null) {
				label = label.toUpperCase();
			}
			
			if (label != null && label.length() > 0) {
				final int count = Bookmarks.size();
				for (int i = 0; i < count; i++) {
					final Bookmark group = Bookmarks.get(i);
					if (group != null && group.Label.toUpperCase().equals(label)) {
						rGroup = group;
						break;
					}
				}
			}
		}
		
		return rGroup;
	}
	
	/**
	 * Returns null for a null or empty id without touching the map.
	 */
	public Bookmark getBookmarkById(String groupId) {		
		Bookmark rGroup = null;		
		if (groupId != null && groupId.length() > 0) {
			synchronized (Bookmarks) {
				rGroup = bookmarksMap.get(groupId);
			}
		}		
		return rGroup;
	}
	
	/**
	 * Matches labels exactly, including case, and only among bookmarks that are not browseable.
	 */
	public Bookmark getBookmarkByLabel(String label) {
		Bookmark bookmark = null;
		synchronized (Bookmarks) {			
			if (label != null && label.length() > 0) {
				final int count = Bookmarks.size();
				for (int i = 0; i < count; i++) {
					final Bookmark group = Bookmarks.get(i);
					if (group != null && !group.isBrowseable()) {
						if(group.Label.equals(label)) {
							bookmark = group;
							break;
						}						
					}
				}
			}
		}
		
		return bookmark;
	}
	
	public Feed getFeedById(String feedId) {
		Feed rGroup = null;
		synchronized (Feeds) {
			if (feedId != null && feedId.length() > 0) {
				rGroup = feedMap.get(feedId);
			}
		}
		
		return rGroup;
	}
	
	/**
	 * Scans linearly for the first feed whose Link equals link.
	 */
	public Feed getFeedByLink(String link) {
		Feed rFeed = null;
		synchronized (Feeds) {
			if (link != null && link.length() > 0) {
				final int count = Feeds.size();
				for (int i = 0; i < count; i++) {
					final Feed category = Feeds.get(i);
					if (category != null && category.Link.equals(link)) {
						rFeed = category;
						break;
					}
				}
			}
		}
		
		return rFeed;
	}

	/**
	 * Never returns null: when no subject has the id, creates one and appends it, so later lookups
	 * of that id reuse it.
	 */
	public SubjectMetaData findSubject(String subjectId) {
		SubjectMetaData rSubject = null;		
		synchronized (Subjects) {
			if(subjectId != null && subjectId.length() > 0) {
				final int count = Subjects.size();
				for (int i = 0; i < count; i++) {
					final SubjectMetaData subject = Subjects.get(i);
					if (subject != null && subject.Id.equals(subjectId)) {
						rSubject = subject;
						break;
					}
				}
			}
			
			if (rSubject == null) {
				rSubject = new SubjectMetaData(subjectId);
				Subjects.add(rSubject);
			}
		}
		
		return rSubject;
	}


	/**
	 * Goes from feed id to the feed's SubjectId and then to that subject's image; returns null for
	 * an empty id or an unknown feed.
	 */
	public Bitmap getGroupImage(String categoryId) {
		if (categoryId != null && categoryId.length() > 0) {
			Feed category = getFeedById(categoryId);
			if (category != null) {
				SubjectMetaData subject = findSubject(category.SubjectId);
				if (subject != null)
					return subject.getImage();
			}
		}
		
		return null;
	}
	
	public Bitmap getSubjectImage(String subjectID) {
		SubjectMetaData subject = findSubject(subjectID);
		if (subject != null)
			return subject.getImage();

		return null;
	}
	
	public void Clear() {
		clearBookmarks();
		clearFeeds();
		clearSubjects();
	}
	
	/**
	 * Clears map and list together while holding the Bookmarks lock, so lookups under that lock
	 * never see one emptied without the other.
	 */
	public void clearBookmarks() {
		synchronized (Bookmarks) {
			Bookmark savedGroup = getBookmarkById("");
			bookmarksMap.clear();
			Bookmarks.clear();
			
			if (savedGroup != null)
				addBookmark(savedGroup);
		}
	}
	
	public void clearFeeds() {
		synchronized (Feeds) {
			Feed savedCategory = getFeedById("");
			Feeds.clear();
			feedMap.clear();
			
			if (savedCategory != null)
				addFeed(savedCategory);
		}
	}
	
	public void clearSubjects() {
		synchronized (Subjects) {
			Subjects.clear();
		}
	}

	/**
	 * Saves the singleton and then drops it, so the next getInstance reloads from the file.
	 */
	public static void Unload() {
		synchronized(mLock){
			if (_SingleInstance != null) {
				_SingleInstance.InternalSaveToCache();	
				_SingleInstance = null;
			}
		}
	}
	
	//region Persistance
	protected void LoadFromCache() {
		// Passes this instance to CacheFileTool as the target to fill; LoadedFromCache is set
		// whatever Load returns.
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		tool.Load(this);	
		LoadedFromCache = true;
	}
	
	/**
	 * Saves the current singleton; returns false when none exists.
	 */
	public static boolean SaveToCache() {
		return (_SingleInstance != null) ? _SingleInstance.InternalSaveToCache() : false;
	}
	
	/**
	 * Writes only when isAvailable holds, so a nearly empty cache never overwrites the file;
	 * otherwise it logs and resets LoadedFromCache.
	 */
	protected boolean InternalSaveToCache() {
		boolean bRet = false;
		
			if (isAvailable()) {
				CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
				bRet = tool.Save(this);
			} else {
				Log.w(TAG, "Cache is gone, recovering...");
				LoadedFromCache = false;
			}
		
		
		return bRet;
	}
	
	/**
	 * Deserialize creates each item through these hooks, so a subclass can override them to supply
	 * subtypes.
	 */
	protected Bookmark onCreateBookmark() {
		return new Bookmark();
	}

	protected Feed onCreateFeed() {
		return new Feed();
	}
	
	@Override
	public boolean Deserialize(DataInputStream reader, String version) throws IOException {
		Bookmarks.clear();		
		int count = reader.readInt();  	
    	for(int i = 0; i < count; i++) {
        	Bookmark item = onCreateBookmark();        	
        	item.Deserialize(reader, version);        	
        	bookmarksMap.put(item.Id, item);
        	Bookmarks.add(item);
        }
    	
    	Feeds.clear();
    	count = reader.readInt();  	
    	for(int i = 0; i < count; i++) {
        	Feed item = onCreateFeed();        	
        	item.Deserialize(reader, version);
        	feedMap.put(item.Id, item);
        	Feeds.add(item);
        }
		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {		
		// Null entries are not written, so they are first subtracted from the count to keep the
		// leading int equal to the number of records. Example: five entries with one null write 4
		// and then four records.
		synchronized (Bookmarks) {	    			
	    	int size = Bookmarks.size();
	    	int count = size;
	    	for(int i = 0; i < size; i++) {
	    		Bookmark grp = Bookmarks.get(i);
				if(grp == null) {
					count -= 1;
	    		}
			}
	    	writer.writeInt(count);
	    	for(int i = 0; i < size; i++) {
	    		Bookmark grp = Bookmarks.get(i);
	    		if(grp != null) {
	    			grp.Serialize(writer);
	    		}
			}
		}
		
		// Writes feeds after the bookmarks, using the same count-then-records layout.
		synchronized (Feeds) {	    			
	    	int size = Feeds.size();
	    	int count = size;
	    	for(int i = 0; i < size; i++) {
	    		Feed cat = Feeds.get(i);	    		
    			if(cat == null) {
    				count -= 1;
	    		}
			}
	    	writer.writeInt(count);
	    	for(int j = 0; j < size; j++) {
	    		Feed cat = Feeds.get(j);
	    		if(cat != null) {
	    			cat.Serialize(writer);
	    		}
			}
	    	return true;
		}
	}

	//endregion
/**
 * This is a kind of Symbol table between all the groups and feed, along with it's subject
 * It is the one thing that should be kept as a singleton
 */
	private final List<Bookmark> Bookmarks = new ArrayList<Bookmark>();
	/**
	 * Id index over Bookmarks, read and written under the Bookmarks lock.
	 */
	private final HashMap<String, Bookmark> bookmarksMap = new HashMap<String, Bookmark>();
	private final List<Feed> Feeds = new ArrayList<Feed>();
	/**
	 * Id index over Feeds, read and written under the Feeds lock.
	 */
	private final HashMap<String, Feed> feedMap = new HashMap<String, Feed>();
	/**
	 * Not written by Serialize; findSubject fills it on demand.
	 */
	private final List<SubjectMetaData> Subjects = new ArrayList<SubjectMetaData>();
	private boolean LoadedFromCache = false;
	
	/**
	 * Set only by SetDirty and read through IsDirty.
	 */
	private boolean _Dirty = false;
	
}
