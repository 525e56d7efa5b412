/*
 * Builds the cache of apk package-name lists keyed by string, reading its write expiry in minutes
 * from the property store on each get; CacheModule binds it as a singleton.
 */
package com.solmero.consia.client.predict.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.algs.predict.property.PropertyManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ApkPackageCacheProvider provides the cache of apk package lists, expiring after a configured time
 */
final class ApkPackageCacheProvider implements Provider<Cache<String, List<String>>> {
  @Inject
  private PropertyManager propertyManager;
  @Override
  public Cache<String, List<String>> get() {
    long expiryTime = propertyManager
        .getLongProperty("QUERY_API_APK_PACKAGES_CACHE_EXPIRY_MINS");
    // concurrencyLevel(1) sizes the cache for one updating thread at a time, and an entry expires
    // the given minutes after it is written, not after its last read.
    return CacheBuilder.newBuilder().concurrencyLevel(1)
        .expireAfterWrite(expiryTime, TimeUnit.MINUTES).build();
  }
}
