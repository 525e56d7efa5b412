package com.solmero.consia.client.predict.cache.events;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

@VisibleForTesting
public class TimelineEventsCacheProvider implements Provider<Cache<String, List<HistoricalEvent>>> {
    private static final Logger logger = LoggerFactory.getLogger();
    private final PropertyManager pp;

    @Inject
    public TimelineEventsCacheProvider(final PropertyManager pp) {
        this.pp = pp;
    }

    @Override
    public Cache<String, List<HistoricalEvent>> get() {
        long cacheExpiry = pp.getLongProperty("QUERY_API_CACHE_EXPIRY_MINS");

        return CacheBuilder.newBuilder()
                .concurrencyLevel(1)
                .expireAfterWrite(cacheExpiry, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<String, List<HistoricalEvent>>() {

                    @Override
                    public void onRemoval(RemovalNotification<String, List<HistoricalEvent>> removalNotification) {
                        logger.d("%d timeline events removed from cache(%s) for key: %d",
                                removalNotification.getValue().size(),
                                this,
                                removalNotification.getKey());
                    }
                })
                .build();
    }
}
