/*
 * Listens on a Guava EventBus for context-change events and clears prediction caches in response.
 * It registers itself on the bus in its constructor, so it receives events only after an instance
 * has been created. A place change resets only the current-place cache, and a system update
 * empties only the event blacklist. A disable event or an explicit invalidation empties every held
 * cache and also the database DAO caches.
 */
package com.solmero.consia.client.predict.cache;

import android.content.pm.PackageInfo;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.predict.cache.ml.ModelCacheKey;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.blacklist.EventBlacklistCacheKey;
import com.solmero.consia.data.cache.SingleItemCache;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;

import java.util.List;

/**
 * CacheManager invalidates caches via EventBus notifications
 */
class CacheManager {
  private static final Logger logger = LoggerFactory.getLogger();
  private final SingleItemCache<Place> currentPlaceSupplier;
  private final Cache<String, List<String>> apkPackagesCache;
  private final Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>> appEventsBlacklist;
  /**
   * These are held as plain Cache because this class only calls invalidateAll, although the
   * injected values are LoadingCache instances.
   */
  private final Cache<String, Optional<PackageInfo>> appPackageInfoCache;
  private final Cache<ModelCacheKey, Optional<Classifier>> dataModelCache;

  @Inject
  CacheManager(
      final EventBus bus,
      @Named("AppEventBlacklistCache") Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>> appEventsBlacklist,
      SingleItemCache<Place> currentPlaceSupplier,
      Cache<String, List<String>> apkPackagesCache,
      LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache,
      LoadingCache<ModelCacheKey, Optional<Classifier>> dataModelCache) {
    this.currentPlaceSupplier = currentPlaceSupplier;
    this.apkPackagesCache = apkPackagesCache;
    this.appEventsBlacklist = appEventsBlacklist;
    this.appPackageInfoCache = appPackageInfoCache;
    this.dataModelCache = dataModelCache;
    // Every field is assigned before registration, so an event delivered as soon as this object is
    // registered finds all the caches set.
    bus.register(this);
    logger.d("Registered (%s) to receive event notification from EventBus: ", bus);
  }

  @Subscribe
  public void invalidateCache(AppEnums.ContextChange evt) {
    // Events other than the four listed fall to default and change nothing.
    switch (evt) {

      case PLACE:
        logger.d("Invalidating caches on place change");
        currentPlaceSupplier.reset();
        break;

      case CONSIA_DISABLED:
      case INVALIDATE_CACHES:
        invalidateAllCaches(evt);
        break;

      case SYSTEM_UPDATE:
        appEventsBlacklist.invalidateAll();
        break;

      default:
        break;
    }
  }

  private void invalidateAllCaches(AppEnums.ContextChange evt) {
    logger.d("Received Consia event: " + evt + ". Invalidating all caches.");
    apkPackagesCache.invalidateAll();
    appEventsBlacklist.invalidateAll();
    appPackageInfoCache.invalidateAll();
    dataModelCache.invalidateAll();
    currentPlaceSupplier.reset();
    // The shared database handle is released in finally, so it is given back even when clearing
    // the DAO caches throws.
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      db.clearAllDaoCaches();
    } finally {
      if (db != null) {
        db.release();
      }
    }
  }
}
