package com.solmero.consia.client.predict.cache.events;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

class HistoricalEventsCacheProvider implements Provider<LoadingCache<EventTypeEntity, Collection<HistoricalEvent>>> {
	private static final Logger logger = LoggerFactory.getLogger();
	private final PropertyManager pp;
	private final CacheLoader<EventTypeEntity, Collection<HistoricalEvent>> cacheloader;

	@Inject
	HistoricalEventsCacheProvider(final PropertyManager pp, final HistoricalEventCacheLoader cacheloader) {
		this.pp = pp;
		this.cacheloader = cacheloader;
	}

	@Override
	public LoadingCache<EventTypeEntity, Collection<HistoricalEvent>> get() {
		long cacheExpiry = pp.getLongProperty("QUERY_API_CACHE_EXPIRY_MINS");
		return buildCache(cacheExpiry, TimeUnit.MINUTES);
	}

	public LoadingCache<EventTypeEntity, Collection<HistoricalEvent>> buildCache(final long expiry, final TimeUnit tu) {
		final long expiryMillis = TimeUnit.MILLISECONDS.convert(expiry, tu);
		return CacheBuilder.newBuilder()
				.concurrencyLevel(1)
				.expireAfterWrite(expiryMillis, TimeUnit.MILLISECONDS)
				.removalListener(new RemovalListener<EventTypeEntity, Collection<HistoricalEvent>>() {

					@Override
					public void onRemoval(
							RemovalNotification<EventTypeEntity, Collection<HistoricalEvent>> removalNotification) {
						logger.d("%d historical events removed from cache(%s) for key: %d",
								removalNotification.getValue().size(),
								this,
								removalNotification.getKey());
					}
				})
				.build(cacheloader);
	}
}
