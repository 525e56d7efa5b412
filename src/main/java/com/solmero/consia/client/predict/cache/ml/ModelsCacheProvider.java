/*
 * Builds the model LoadingCache from the CacheLoader bound in MLPredictionCacheModule, using a
 * write expiry in minutes taken from getCacheTimeOut.
 */
package com.solmero.consia.client.predict.cache.ml;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.classifiers.Classifier;

import java.util.concurrent.TimeUnit;

/**
 * ModelsCacheProvider provides the {@link Classifier} models cache as a
 * {@link LoadingCache}, bound by {@link MLPredictionCacheModule}
 *
 */
@VisibleForTesting
class ModelsCacheProvider implements Provider<LoadingCache<ModelCacheKey, Optional<Classifier>>> {
  private final PropertyManager propertyManager;
  private final CacheLoader<ModelCacheKey, Optional<Classifier>> modelCacheLoader;

  @Inject
  @VisibleForTesting
  ModelsCacheProvider(PropertyManager propertyManager, 
      CacheLoader<ModelCacheKey, Optional<Classifier>> modelCacheLoader) {
    this.propertyManager = propertyManager;
    this.modelCacheLoader = modelCacheLoader;
  }

  /**
   * Called once per injector, because the binding is singleton-scoped.
   */
  @Override
  public LoadingCache<ModelCacheKey, Optional<Classifier>> get() {
    // Get the timeout for cache expiration (in minutes)
    long timeOut = MLPredictionCacheModule.getCacheTimeOut(propertyManager);
    // With a value of 0 no model stays cached, so every get runs the loader and waits on the pool
    // again. With a value of 30, a model is reused for 30 minutes from its load, not from its last
    // read.
    return CacheBuilder.newBuilder().concurrencyLevel(1)
        .expireAfterWrite(timeOut, TimeUnit.MINUTES).build(modelCacheLoader);
  }
}
