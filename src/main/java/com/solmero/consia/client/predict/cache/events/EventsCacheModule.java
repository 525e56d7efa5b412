/*
 * Registers three named cache bindings with Guice: a loading cache of historical events keyed by
 * event type, a cache of timeline events keyed by string, and an app event blacklist cache. Each
 * binding is built by its provider class and scoped as a singleton, so every injection point that
 * asks for the same name shares one cache instance.
 */
package com.solmero.consia.client.predict.cache.events;

import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.data.blacklist.EventBlacklistCacheKey;
import com.solmero.consia.data.blacklist.EventBlacklistCacheProvider;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;
import java.util.List;

public class EventsCacheModule extends AbstractModule {
	private static final Logger logger = LoggerFactory.getLogger();

	@Override
	protected void configure() {
		logger.v("EventsCacheModule: Building events Caches.");
		bind(new TypeLiteral<LoadingCache<EventTypeEntity, Collection<HistoricalEvent>>>() {
		})
				.annotatedWith(Names.named("HistoricalEventsCache"))
				.toProvider(HistoricalEventsCacheProvider.class)
				.in(Scopes.SINGLETON);
		bind(new TypeLiteral<Cache<String, List<HistoricalEvent>>>() {
		})
				.annotatedWith(Names.named("TimelineEventsCache"))
				.toProvider(TimelineEventsCacheProvider.class)
				.in(Scopes.SINGLETON);
		// The blacklist provider lives in the data layer, and the name given here must match the
		// @Named value used wherever the cache is injected.
		bind(new TypeLiteral<Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>>>() {
		})
				.annotatedWith(Names.named("AppEventBlacklistCache"))
				.toProvider(EventBlacklistCacheProvider.class)
				.in(Scopes.SINGLETON);
	}
}
