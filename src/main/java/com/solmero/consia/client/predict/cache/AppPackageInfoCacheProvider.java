/*
 * Supplies a loading cache that maps an Android package name to its PackageInfo, which is looked
 * up through the injected Context's PackageManager the first time each name is requested. A name
 * that is not installed is stored as an absent Optional instead of failing, so that miss is also
 * cached for the two-hour write expiry. CacheManager clears the whole cache when it receives an
 * invalidate-all event.
 */
package com.solmero.consia.client.predict.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Provider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * AppPackageInfoCacheProvider provides App package information via a cache
 */
@VisibleForTesting
public class AppPackageInfoCacheProvider implements
    Provider<LoadingCache<String, Optional<PackageInfo>>> {
  private static final Logger logger = LoggerFactory.getLogger();
  private final Context applicationContext;

  @Inject
  public AppPackageInfoCacheProvider(Context context) {
    this.applicationContext = context;
  }

  @Override
  public LoadingCache<String, Optional<PackageInfo>> get() {
    // Each call builds a new cache; the single shared instance comes from the singleton binding in
    // CacheModule.
    return CacheBuilder
        .newBuilder()
        .concurrencyLevel(1)
        .expireAfterWrite(2, TimeUnit.HOURS)
        .build(new AppPackageInfoCacheLoader(applicationContext));
  }

  /**
   * Helper Class: AppPackageInfoCacheLoader provides a loader to
   * {@link AppPackageInfoCacheProvider}
   */
  private static class AppPackageInfoCacheLoader extends
      CacheLoader<String, Optional<PackageInfo>> {
    private final PackageManager packageManager;

    public AppPackageInfoCacheLoader(Context context) {
      packageManager = context.getPackageManager();
    }

    @Override
    public Optional<PackageInfo> load(String packageName) {
      try {
        // Flags of 0 ask for the basic package fields only, with no activities, permissions or
        // signatures attached.
        return Optional.of(packageManager.getPackageInfo(packageName, 0));
      } catch (PackageManager.NameNotFoundException e) {
        logger.d("App not installed: " + packageName);
        return Optional.absent();
      }
    }
  }
}
