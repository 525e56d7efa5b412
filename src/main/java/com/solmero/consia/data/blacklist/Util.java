package com.solmero.consia.data.blacklist;

import android.text.TextUtils;

import com.google.common.cache.Cache;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.constants.KeyValueConstants;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.EventType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class Util implements KeyValueConstants{

	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * A name matches when it equals a filter ignoring case, or starts with the filter's text
	 * before its first "*" ignoring case. A filter without "*" is still a prefix, so "com.foo"
	 * matches "com.foobar". A filter of "*" matches every name. Empty filters are skipped.
	 */
	public static boolean isFiltered(List<EventBlacklistEntity> blacklist, String name){
	
		for (EventBlacklistEntity eventBlacklist : blacklist) {
			if(TextUtils.isEmpty(eventBlacklist.getFilter())){
				continue;
			}
			
			String filterPhrase = eventBlacklist.getFilter();
			int wildIndex = filterPhrase.indexOf("*");
			if(wildIndex > -1){
				filterPhrase =  filterPhrase.substring(0, filterPhrase.indexOf("*"));//chop off the "*" wildcard and anything after it
			}
			
			if(name.equalsIgnoreCase(eventBlacklist.getFilter())//exact match
					||
					name.toLowerCase().startsWith(filterPhrase.toLowerCase())//prefix match
			){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Any failure, including an unloadable blacklist, answers false: the name is treated as not
	 * blacklisted.
	 */
	public static boolean isBlackListed(String name, Cache<EventBlacklistCacheKey,List<EventBlacklistEntity>> cache){
		boolean blacklisted = false;
		
		List<EventBlacklistEntity> eventBlackList;
		try {
			eventBlackList = getEventBlacklist(cache);
			if(eventBlackList != null &&
					eventBlackList.size() > 0){
				//check for blacklist and filter the first match 
				blacklisted = isFiltered(eventBlackList, name);
			}
		} catch (Exception e) {
			logger.e("Util.isBlackListed: Error getting black listed apps.", e);
		}
		
		return blacklisted;
	}
	
	
	/**
	 * Loads the APP list once per expiry period under the key (APP, true), and the query uses the
	 * same two values. If the loader returns null after a db error, Guava's cache.get throws an
	 * unchecked exception and stores nothing. isBlackListed catches that, and the next call loads
	 * again.
	 */
	private static List<EventBlacklistEntity> getEventBlacklist(Cache<EventBlacklistCacheKey,List<EventBlacklistEntity>> cache) throws ExecutionException{
			return cache.get(new EventBlacklistCacheKey(EventType.APP, true),
					new Callable<List<EventBlacklistEntity>>() {
			
								@Override
								public List<EventBlacklistEntity> call() throws Exception {
									ConsiaDatabase db = null;
									List<EventBlacklistEntity> eventBlackList = null;									
									try {
										db = ConsiaDatabaseFactory.getInstance().getDb();
										Map<String, Object> whereClause = new HashMap<>();
										whereClause.put("applyOnCapture",true);
										whereClause.put("category", EventType.APP);
										eventBlackList = db.getEventBlacklistDao().getWhereEq(whereClause);
										logger.d("Util.getEventBlacklist: reloaded app blacklist cache from db. Records: %d", (eventBlackList != null ? eventBlackList.size() : 0));
									} catch (Exception e) {
										logger.e("Util.getEventBlacklist: Error getting black listed apps from db.", e);											
									}finally{
										// Pairs with getDb() above, even when the query fails.
										ConsiaDatabaseFactory.getInstance().release();
									}
									return eventBlackList;
								}
					}
			);
	}
}
