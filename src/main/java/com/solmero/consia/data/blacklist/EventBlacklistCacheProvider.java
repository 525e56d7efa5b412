package com.solmero.consia.data.blacklist;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Provider;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventBlacklistCacheProvider implements Provider<Cache<EventBlacklistCacheKey,List<EventBlacklistEntity>>>{
	private static final Logger logger = LoggerFactory.getLogger();


	/**
	 * Builds a new cache on every call. Entries expire after SYSTEM_UPDATE_INTERVAL rounded down
	 * to whole hours plus one hour. The default 86,400,000 ms gives 24 + 1 = 25 hours, and
	 * 5,400,000 ms gives 1 + 1 = 2 hours.
	 */
	@Override
	public Cache<EventBlacklistCacheKey,List<EventBlacklistEntity>> get() {
		//get expiry time from db
		long updateInterval = 86400000L; // one day
		try {
			// If this read fails, the one-day default stays.
			updateInterval = ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao().getLongValue("SYSTEM_UPDATE_INTERVAL");
		} catch (PersistenceException e) {
			logger.e("EventBlacklistCacheProvider.getLongProperty() Error:", e);
		} finally {
			// Pairs with getDb() above and runs even when the read fails.
			ConsiaDatabaseFactory.getInstance().release();
		}
		
		long oneHour = (1000 * 60 * 60); 
		long updateIntervalInHours  = (updateInterval/oneHour);
		return CacheBuilder.newBuilder()
				.concurrencyLevel(1)
				.expireAfterWrite(1 + updateIntervalInHours, TimeUnit.HOURS)
				.removalListener(new RemovalListener<EventBlacklistCacheKey,List<EventBlacklistEntity>>() {
							@Override
							public void onRemoval(RemovalNotification<EventBlacklistCacheKey,List<EventBlacklistEntity>> removal) {
								logger.d("Event blacklist removed from cache("+this+") for key: "+removal.getKey());
							}
						}).build();
		
	}

	
}
