/*
 * Wires the cache layer into Guice. The apk package-list cache, the package-info loading cache and
 * the named event-blacklist cache are each bound as singletons to their providers. One EventBus
 * and a singleton CacheManager are also bound, so events posted on that bus reach the invalidation
 * handlers.
 */
package com.solmero.consia.client.predict.cache;

import android.content.pm.PackageInfo;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.solmero.consia.data.blacklist.EventBlacklistCacheKey;
import com.solmero.consia.data.blacklist.EventBlacklistCacheProvider;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;

import java.util.List;

/**
 * CacheModule maintains prediction caches and related refresh components
 */
public class CacheModule extends AbstractModule {

  @Override
  protected void configure() {

    bind(new TypeLiteral<Cache<String, List<String>>>() {
    }).toProvider(ApkPackageCacheProvider.class).in(Scopes.SINGLETON);
    bind(new TypeLiteral<LoadingCache<String, Optional<PackageInfo>>>() {
    }).toProvider(AppPackageInfoCacheProvider.class).in(Scopes.SINGLETON);
    bind(new TypeLiteral<Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>>>() {
    }).annotatedWith(Names.named("AppEventBlacklistCache")).toProvider(
        EventBlacklistCacheProvider.class).in(Scopes.SINGLETON);

    // The bus is created once per configure call and bound as an instance, so every class injected
    // with EventBus by this injector shares the bus that CacheManager listens on.
    EventBus globalEventBus = new EventBus("Cache Management");
    bind(EventBus.class).toInstance(globalEventBus);
    bind(CacheManager.class).in(Scopes.SINGLETON);
  }
}
