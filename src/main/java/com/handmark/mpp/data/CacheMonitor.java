/*
 * Limits how many folders keep their stories in memory: EnforceLimits records each folder id it is
 * given, and when a new id arrives and the table already holds CacheLimit ids, one entry is chosen
 * and evicted. The choice is by oldest timestamp (LRU) or lowest access count (LFU), read from
 * configuration in the constructor. Eviction saves and clears that folder's BookmarkItem through
 * ItemsDataCache and removes it from the table. All table changes happen under a lock on the map.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CacheMonitor 
{
	private static final String TAG = "mppCacheMonitor";
	
	/**
	 * Values for CacheAlgorithm; the constructor maps "lru" and "lfu" onto them.
	 */
	public static final int LeastRecentlyUsed = 0;
	public static final int LeastFrequentlyUsed = 1;
	
	public boolean Enabled = true;
	public int CacheLimit = 5;
	public int CacheAlgorithm = LeastRecentlyUsed;	
	
	/**
	 * Keyed by folder id; holds at most CacheLimit entries after each EnforceLimits call.
	 */
	private HashMap<String, CacheItem> Cache = new HashMap<String, CacheItem>();	

	//--------------------------------------------------------------------------------------------------
	private class CacheItem 
	{
		public String Id = "";
		public Date Timestamp = Utils.MinimumDate;
		public int AccessCount = 0;		
		
		//--------------------------------------------------------------------------------------------------
		@Override 
		public String toString() {
            
			return "Id(" + Id + ") Timestamp(" + Timestamp.toString() + ") AccessCount(" + AccessCount + ")";
		}
	}
		
	//--------------------------------------------------------------------------------------------------
	public CacheMonitor() 
	{
		// CacheEnabled		
		String value = Configuration.getProperty("cachemonitor");
		
		// An empty value leaves the default, and an unrecognised value is ignored too.
		if (!value.equals("")) 
		{
			if (value.equals("enabled"))
				Enabled = true;
			
			else if (value.equals("disabled"))
				Enabled = false;
		}

		// CacheLimit
		value = Configuration.getProperty("cachelimit");
		
		if (!value.equals(""))
			CacheLimit = Utils.ParseInteger(value);
		
		// CacheRule
		value = Configuration.getProperty("cacherule");
		
		if (!value.equals("")) 
		{
			if (value.equals("lru"))
				CacheAlgorithm = LeastRecentlyUsed;
			
			else if (value.equals("lfu"))
				CacheAlgorithm = LeastFrequentlyUsed;
		}
		
	}

	//--------------------------------------------------------------------------------------------------
	public void EnforceLimits(String id) 
	{
		if (Enabled) 
		{
			synchronized (Cache)
			{
				CacheItem item = null;
				
				if (Cache.containsKey(id))
					item = Cache.get(id);

				// A new id first makes room, then is added with count 0; a known id only gets its
				// count and time updated.
				if (item == null) 
				{
					// Free-Up Space
					FreeUpCacheSpace(id);

					// New Guy 
					CacheItem newItem = new CacheItem();
					
					newItem.Id = id;
					newItem.Timestamp = new Date(); 
					newItem.AccessCount = 0;
					
					Cache.put(id, newItem);
				}
				else 
				{
					// Update Counters
					item.AccessCount++; 
					item.Timestamp = new Date();
				}

			}
		}
	}
		
	//--------------------------------------------------------------------------------------------------
	protected void FreeUpCacheSpace(String id) 
	{
		// Called with the Cache lock held; evicts only when the table is full: with limit 5 and 5
		// entries, one goes before the sixth is added, leaving 5.
		if (Cache.size() > 0) 
		{
			if (Cache.size() >= CacheLimit)
			{
				long leastUsedTimeStamp = Utils.MaximumDate.getTime();
				int leastUsedAccessCount = Integer.MAX_VALUE;

				CacheItem purgeCandidate = null;
				
				Set<String> set = Cache.keySet();
				Iterator<String> itr = set.iterator();
				
				while (itr.hasNext()) 
				{
					String key = itr.next();
					CacheItem item = Cache.get(key);

					if (item != null) 
					{
						// Search for least "used" Item
						switch (CacheAlgorithm) 
						{
							case LeastRecentlyUsed:
								// The <= test makes the last tied entry seen win, and HashMap
								// iteration order decides which that is.
								if (item.Timestamp.getTime() <= leastUsedTimeStamp) 
								{
									leastUsedTimeStamp = item.Timestamp.getTime();
									purgeCandidate = item;	
								}
								break;
	
							case LeastFrequentlyUsed:
								if (item.AccessCount <= leastUsedAccessCount) 
								{
									leastUsedAccessCount = item.AccessCount;
									purgeCandidate = item;
								}
								break;
						}
					}
				}
	
				// Make Space
				if (purgeCandidate != null) 
				{
					// Saving before clearing keeps the evicted folder's changes in its file.
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(purgeCandidate.Id);
					
					if( bItem != null )
						bItem.SaveAndClear();
					
					Cache.remove(purgeCandidate.Id);
				}
			}
		}
	}
	
}
