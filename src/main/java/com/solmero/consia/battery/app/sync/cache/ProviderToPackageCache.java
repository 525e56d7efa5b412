/*
 * Builds a map from each content provider authority declared by installed packages to the name of
 * the package that owns it, and keeps it in a Guava cache under one fixed key with no expiry, so
 * installed packages are only scanned when that entry is absent. getInstance hands out one shared
 * instance, created on first use. getInstalledProviders returns the cached map or builds it, and
 * invalidateCache drops the map so the next call rescans.
 */
package com.solmero.consia.battery.app.sync.cache;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Caches the mapping of installed content provider authorities to their package names.
 */
public class ProviderToPackageCache {

    /**
     * The only key ever used, so the cache holds at most one entry: the whole map.
     */
    public static final String KEY = "PROVIDERS_TO_PKG_CACHE";

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static ProviderToPackageCache SINGLETON  = null;

    /**
     * No size or time limit is set, so the entry lives until invalidateCache removes it.
     */
    private Cache<String, Map<String, String>> providersToPackageCache =
            CacheBuilder.newBuilder()
                    .concurrencyLevel(1)
                    .build();


    public static ProviderToPackageCache getInstance() {
        if(SINGLETON == null) {
            SINGLETON = new ProviderToPackageCache();
        }
        return SINGLETON;
    }

    public Map<String, String> getInstalledProviders(final PackageManager packageManager) {
        // Fallback for a failed load: callers get an empty map, never null.
        Map<String, String> providersToPackages = Maps.newHashMap();
        try {
          // Cache.get runs the loader only when KEY is absent; otherwise it returns the stored map
          // without touching PackageManager.
          providersToPackages =  providersToPackageCache.get(KEY, new Callable<Map<String, String>>() {
                @Override
                public Map<String, String> call() throws Exception {
                    logger.d("Cache: Reloading the provider-to-package cache.");
                    Map<String, String> providersToPkgMap = Maps.newHashMap();
                    // GET_PROVIDERS is what makes each PackageInfo carry its providers array.
                    List<PackageInfo> packageInfos =  packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
                    for(PackageInfo packageInfo: packageInfos) {
                        ProviderInfo[] providerInfos = packageInfo.providers;
                        // A package that declares no providers has a null array here.
                        if(providerInfos != null) {
                            for(ProviderInfo providerInfo :providerInfos) {
                                // If two providers share an authority, the one seen later
                                // overwrites the earlier mapping.
                                providersToPkgMap.put(providerInfo.authority, providerInfo.packageName.intern());
                            }
                        }
                    }
                    return providersToPkgMap;
                }
            });
        } catch (ExecutionException e) {
            // Guava does not store a failed load, so the next call tries again and this call
            // returns the empty fallback.
            logger.e("Cache: Error in provider-to-pacakge cache.", e);
        }
        return providersToPackages;
    }

    /**
     * This needs to get called if a package is installed or removed on the device
     */
    public void invalidateCache() {
        logger.d("Cache: invalidating the provider-to-package cache.");
        providersToPackageCache.invalidateAll();
    }

}
