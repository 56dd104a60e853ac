/*
 * Keeps one folder's stories in a list and a map keyed by story Id, and loads and saves them as
 * the file Id + ".dat" through CacheFileTool, which is handed this object as an ISerializable.
 * Every change to the two collections is made under a lock on Items, and it sets _Dirty so that
 * SaveBookmarkItem writes the file again. The object registers as an observer of each story it
 * holds, so a change reported by a story also marks the folder dirty. Sort orders the stories and,
 * unless the folder is exact, drops duplicate titles and trims to a size limit. The TTL fields
 * decide when the folder counts as stale.
 */
package com.handmark.mpp.data;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.util.Log;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.ContentUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class BookmarkItem extends DataSetObserver implements ISerializable {

	//--------------------------------------------------------------------------------------------
	// Fields
	//
	protected static final String TAG = "hmark:BookmarkItem";
	/**
	 * Letter removed from the feed id list before that list is handed to the refresh task in
	 * LoadBookmarkItem.
	 */
	protected static final String F = "F";
	
	/**
	 * Shared by all folders and read from Configuration by the first constructor while it still
	 * holds -1; a value of zero or less turns off trimming in InternalSort.
	 */
	private static int max_items = -1;
	
	/**
	 * The map and the list must always hold the same stories, so every add or remove updates both.
	 */
	protected HashMap<String, Story> itemsMap = new HashMap<String, Story>();
	protected ArrayList<Story> Items = new ArrayList<Story>();
	
	public String Id = "";
	public String Label = "";
	
	
	protected Bitmap Image = null;
	
	protected boolean _Dirty = false;
	protected boolean _loaded = false;
	/**
	 * Counts kept for when the stories are not in memory: set by Deserialize and refreshed by the
	 * count getters while loaded.
	 */
	protected int _unread = 0;
	protected int _total = 0;

	protected boolean _Sorted = false;
	/**
	 * Set by purgeInvalidArticles or read from the file; when true, InternalSort skips duplicate
	 * removal and trimming, and Serialize writes every story.
	 */
	protected boolean _Exact = false;
	protected boolean _SportsContent = false;
	
	private String topParentId = "";
	private long _lastUpdated = 0;
	/**
	 * Seconds; 0 means no expiry, so isStale is false.
	 */
	private int _ttl = 0;
	
	//--------------------------------------------------------------------------------------------
	// Construction
	//
	public BookmarkItem(String ID) {

		if (max_items == -1)
			max_items = Configuration.max_items_per_folder();
		
		Id = ID;
	}
	
	public ArrayList<Story> getItems(){
		return Items;
	}
	
	//--------------------------------------------------------------------------------------------
	// Overrides
	//
	@Override
	public String toString() {
		return "BookmarkItem:" + Label;
	}

	//--------------------------------------------------------------------------------------------

	public boolean IsLoaded() {
		return _loaded;
	}
	
	public boolean IsDirty() {
		return _Dirty;
	}
	
	public void SetDirty() {
		_Dirty = true;
	}
	
	public void setSportsContent(){
		_SportsContent = true;
	}
	
	/**
	 * Saves first so that pending changes reach the file before the stories are dropped; with
	 * _loaded false, the next LoadBookmarkItem reads them back.
	 */
	public void SaveAndClear()
	{
		SaveBookmarkItem();
		freeAllFullImages();
		synchronized (Items)
		{
			itemsMap.clear();
			Items.clear();			
			_loaded = false;
		}
	}
	
	public int getTotalItemsCount()
	{
		// When not loaded, returns the last count read or computed instead of an empty list's
		// size.
		if (!_loaded)
			return _total;
		
		synchronized (Items) 
		{
			_total = Items.size();
		}
		
		return _total;
	}

	public int getUnreadItemsCount()
	{
		int unread = 0;
		
		// When not loaded, returns the cached value; otherwise it counts stories not yet read and
		// caches the result for later unloaded calls.
		if (!_loaded)
			return _unread;
		
		synchronized (Items) 
		{
			int count = Items.size();
			for (int i = 0; i < count; i++)
				if (!Items.get(i).getIsStoryRead()) unread++;
			_unread = unread;
		}
		
		return unread;
	}
	
	public String getAttributes()
	{
		GroupDataCache cache = GroupDataCache.getInstance();
	
		Bookmark bmark = cache.getBookmarkById(Id);
		
		// Attributes come from the matching Bookmark in GroupDataCache, or empty when there is
		// none.
		return ((bmark != null) ? bmark.attrs : "");
	}
	
	
	public int getTTL()
	{
		return _ttl;
	}
	
	public void setTTL(int ttl)
	{
		// Keeps the smallest TTL offered: from 0, setTTL(600) gives 600, then setTTL(300) gives
		// 300, and setTTL(900) is then ignored.
		if (_ttl == 0 || (_ttl > 0 && ttl < _ttl))
		{
			_ttl = ttl;
		}
	}
	
	public void setLastUpdatedNow()
	{
		_lastUpdated = System.currentTimeMillis();
	}
	
	public boolean isStale()
	{
		boolean stale = false;
		
		if (_ttl > 0)
		{
			// With _ttl 300 and the last update 400 s ago, sec_diff is 400 and the folder is
			// stale; while _lastUpdated is still 0, any positive TTL makes it stale.
			long sec_diff = (new Date().getTime() - _lastUpdated)/1000;
			stale = (sec_diff >= _ttl);
		}
		return stale;
	}
	
	//--------------------------------------------------------------------------------------------
	// Methods
	//
	public Story FindStory(String number) {
		
		// Looks up by story Id; returns null when absent.
		return (itemsMap.containsKey(number)) ? itemsMap.get(number) : null;
	}
	
	//--------------------------------------------------------------------------------------------
	public void AddItem(Story story) {
		
		boolean bSaved = false;
		int idx = -1;
		
		synchronized (Items) {
			
			// A story with the same Id is replaced in its old list position, and the old story
			// stops being observed; its Saved flag is carried over.
			if (itemsMap.containsKey(story.Id))
			{
				Story item = itemsMap.get(story.Id);
				item.unregisterDataSetObserver(this);
				idx = Items.indexOf(item);
				Items.remove(itemsMap.remove(story.Id));
				bSaved = item.Saved;
			}
		
			if (idx == -1)
				Items.add(story);
			else
				Items.add(idx, story);
			
			story.registerDataSetObserver(this);
			itemsMap.put(story.Id, story);
			
			_Sorted = false;
			
		}
		
		
		// If the replaced story had been saved, the new version is saved again, except in the
		// folder with Id "GSAVED".
		if (bSaved && !Id.equals("GSAVED")) ContentUtils.SaveStory(null, story, this.Id);
		
		SetDirty();
	}
		
	//--------------------------------------------------------------------------------------------
	public void purgeInvalidArticles(String feedId, String articleIds)
	{
		String[] ids = articleIds.split(",");
		
		// Receiving the server's exact id list marks the folder exact, which stops later dedup and
		// trimming.
		_Exact = true;

		HashMap<String, Object> validIds = new HashMap<String, Object>();
		
		// The comma list becomes a lookup set; only the keys are used.
		for (int i = 0; i < ids.length; i++)
			validIds.put(ids[i], null);
		
		synchronized (Items) 
		{
			// The feed's stories are collected first and removed in a second pass, so removing
			// does not shift indexes during the scan.
			ArrayList<Story> fItems = new ArrayList<Story>();
			
			int count = Items.size();
			for (int i = 0; i < Items.size(); i++) 
			{
				Story item = Items.get(i);
				if (item.Feed.equals(feedId))
					fItems.add(item);
			}		
			
			count = fItems.size();
			// Only stories of feedId whose Id is missing from the list are dropped; stories of
			// other feeds stay.
			for (int i = 0; i < count; i++)
			{
				Story item = fItems.get(i);
				
				if (!validIds.containsKey(item.Id))
				{
					Items.remove(itemsMap.remove(item.Id));
					_Dirty = true;
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------

	public void RemoveItem(Story story) {

		// Loads first so the removal applies to the stored stories and the saved file.
		LoadBookmarkItem(false);

		synchronized (Items) {
			
			if (itemsMap.containsKey(story.Id))
			{
				Items.remove(itemsMap.remove(story.Id));
				SetDirty();
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	public void clear() {

		synchronized (Items) {
			itemsMap.clear();
			Items.clear();
			SetDirty();
		}

	}

	//--------------------------------------------------------------------------------------------
	
	public void MarkAllRead() {

		synchronized(Items){
			int count = Items.size();
			for(int i=0; i < count; i++)
				Items.get(i).setStoryRead(true);
		}
	}

	//--------------------------------------------------------------------------------------------
	public void freeAllFullImages(){
		synchronized(Items){
			int count = Items.size();
			for(int i=0; i < count; i++)
				Items.get(i).freeFullImages();
		}
	}
	
	//--------------------------------------------------------------------------------------------
	public boolean LoadBookmarkItem(boolean bForce){

		
		// Called before loading, so the item cache limits are applied each time a folder is
		// loaded.
		ItemsDataCache.getInstance().EnforceLimits(Id);
		
		
		// A forced reload drops the stories in memory, so the file's stories are not added twice.
		if (bForce) {
			synchronized (Items) {
				itemsMap.clear();
				Items.clear();
			}
			_loaded = false;
		}

		if( !_loaded ){
			
			String cachefile = Id + ".dat";
						
			// Bookmark Items are ALWAYS backed up on the sdCard
			//
			CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
			
			boolean bSuccess = true;
		
			// When no file exists, bSuccess stays true and the folder counts as loaded with
			// whatever stories it holds.
			if (tool.sdFileExists())
			{		
				synchronized (Items) {			
					bSuccess = tool.Load(this);
				}	
			}
				
			// On a failed read, a background MppRSS task refetches this folder's feeds.
			if (!bSuccess)
			{
				//Problem loading cached item.  Launch refresh thread
				Log.w(TAG, "corrupt cache:" + Id);
				
				String remain = GroupDataCache.getInstance().getFeedIds(Id);
				remain = remain.replace(F, "");
				
				MppRSS ps = new MppRSS(null,remain,false);
				Thread thread = new Thread(ps);
				thread.start();
			}
			
			// Set even after a failed read, so later calls do not retry the file until a forced
			// reload or SaveAndClear.
			_loaded = true;
		}
		
		return _loaded;
	}

	//--------------------------------------------------------------------------------------------
	public boolean SaveBookmarkItem(){
		
		synchronized (Items) {
			
			boolean bRet = false;
			
			try {
				// Writes only a loaded, changed folder; otherwise returns false without touching
				// the file.
				if (_loaded && _Dirty) {
					
					String cachefile = Id + ".dat";
					
					// Bookmark Items are NOT saved to device cache ... only sd card is used
					//
					CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
					
					bRet = tool.Save(this);
					// Cleared even when Save returns false; an exception skips this, so the folder
					// stays dirty.
					_Dirty = false;
				}
				
			} catch (Exception e) {
				Log.e(TAG, "BookmarkItem.SaveCategory failed");
				Log.e(TAG, e.getMessage());
			}
				
			return bRet;		
		}
	}

	//--------------------------------------------------------------------------------------------
	public void Sort() {

		// AddItem clears _Sorted, so an unchanged folder is not sorted again, yet its update time
		// is refreshed on every call.
		if (!_Sorted)
			InternalSort();
		
		setLastUpdatedNow();
		
		_Sorted = true;
	}
	
	//-----------------------------------------------------------------------------
	public int getItemsCount() {
		synchronized (Items){
			return Items.size();
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void InternalSort() {
		

		synchronized (Items) {

			
			if (Items.size() > 1)
			{
				StoryComparator comparator = new StoryComparator();
				Collections.sort(Items, comparator);
			}
			
			// Duplicate removal and trimming run only for folders not marked exact.
			if (!_Exact)
			{
				Log.i(TAG,"Removing duplicates:" + Id + ":" + Label);
				HashMap<String, String> storiesHash = new HashMap<String, String>();
				ArrayList<Story> removeItems = new ArrayList<Story>();
			
				for (Story story : Items) {
					// Runs after sorting, so the first story with a given TitleId is kept and
					// later ones are removed.
					if (!storiesHash.containsKey(story.TitleId))
						storiesHash.put(story.TitleId, story.Id);
					
					else{
			
						removeItems.add(story);
					}

				}
			
				for (Story dup : removeItems) {
					Items.remove(itemsMap.remove(dup.Id));
				}
			
				// Drops stories from the end of the sorted list: with max_items 50 and 60 stories,
				// the last 10 go.
				if (max_items > 0) {
					while(Items.size() > max_items)
						itemsMap.remove(Items.remove(Items.size()-1).Id);
				}
			}
			// Marks dirty even when sorting changed nothing.
			SetDirty();
		}
	}
	
	public void clearDeviceCache(){
		String cachefile = Id + ".dat";
		CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
		// Deletes the same Id + ".dat" file that Load and Save use.
		tool.DeleteCacheFile();
	}
	
	//-----------------------------------------------------------------------------
	@Override
	public void onChanged(){
		// Called by observed stories when they change, so their edits get saved.
		SetDirty();
	}
	
	//-----------------------------------------------------------------------------
	@Override
	public void onInvalidated(){
		// nothing
	}

	//--------------------------------------------------------------------------------------------
	// Methods (Virtual)
	//
	protected Story onCreateItem(DataInputStream reader, String version) throws IOException {
		
		// Hook for subclasses to build their own Story type; the base ignores the reader and
		// version.
		return new Story();
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	public boolean Deserialize(DataInputStream reader, String version) throws IOException {

		// Fields must be read in the order Serialize writes them: Id, topParentId, Label, total,
		// unread, exact flag, story count, then the stories.
		this.Id = reader.readUTF();
		this.topParentId = reader.readUTF();
		this.Label = reader.readUTF();
		
		this._total = reader.readInt();
		this._unread = reader.readInt();
		
		this._Exact = reader.readBoolean();
		
		int count = reader.readInt();
		for (int i = 0; i < count; i++) {
			
			Story item = onCreateItem(reader, version);
			item.Deserialize(reader, version);
			item.registerDataSetObserver(this);
			
			itemsMap.put(item.Id, item);
			Items.add(item);
		}

		// Loaded stories are taken as already in order, so Sort will not reorder them until an
		// AddItem.
		_Sorted = true;
		return true;
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {

		writer.writeUTF(Id);
		writer.writeUTF(topParentId);
		writer.writeUTF(Label);

		writer.writeInt(_total);
		writer.writeInt(_unread);
		
		writer.writeBoolean(_Exact);

		int count = Items.size();

		// For non-exact, non-sports folders, at most feeds × stories-per-feed are written: 3 feeds
		// at 10 stories each writes at most 30 of 45.
		if( !_Exact && !this._SportsContent ){
			
			GroupDataCache cache = GroupDataCache.getInstance();
			
			int feedsCount = cache.getFeedsCount(Id);
			
			int numOfStories = AppSettings.getInstance(Configuration.getApplicationContext()).getNumStories();
			
			// With no feeds known, the count is left as the full list size.
			if(feedsCount > 0 ){

				numOfStories = feedsCount * numOfStories;
				
				if( count > numOfStories )
					count = numOfStories;
			}
		}
		
		writer.writeInt(count);

		for (int i = 0; i < count; i++) {

			// Stories are written from the head of the list, so after sorting the first ones are
			// kept.
			Story item = Items.get(i);
			item.Serialize(writer);
			item.unregisterDataSetObserver(this);
			
		}

		return true;
	}
}
