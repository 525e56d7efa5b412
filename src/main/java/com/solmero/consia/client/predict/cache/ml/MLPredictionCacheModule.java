/*
 * Binds the model cache and builds the loader behind it. ModelsCacheProvider receives the
 * CacheLoader produced here, which runs each ModelCacheLoader load on a fixed thread pool and
 * waits for the result up to a timeout read from properties. The pool size comes from a core-based
 * thread property, and the expiry comes from getCacheTimeOut.
 */
package com.solmero.consia.client.predict.cache.ml;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.builder.ModelThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * MLPredictionCacheModule builds the prediction model caches.
 *
 */
public class MLPredictionCacheModule extends AbstractModule {
  private static final Logger logger = LoggerFactory.getLogger();

  @Override
  protected void configure() {
    logger.v("PredictionCacheModule: Building Prediction Caches.");
    bind(new TypeLiteral<LoadingCache<ModelCacheKey, Optional<Classifier>>>() {
    }).toProvider(ModelsCacheProvider.class).in(Scopes.SINGLETON);
  }

  /**
   * Marked singleton so the injector builds one loader, and with it one thread pool, shared by the
   * model cache.
   */
  @Provides
  @Singleton
  public CacheLoader<ModelCacheKey, Optional<Classifier>> provideCacheLoader(
      ModelCacheLoader modelCacheLoader,
      PropertyManager propertyManager) {

    int threadCount = getCacheLoadThreadCount(propertyManager);
    AsyncModelCacheLoader asyncLoader = new AsyncModelCacheLoader(modelCacheLoader, threadCount);

    // A load waits at most MODEL_LOAD_TIMEOUT_MINS minutes. A negative value is rejected with
    // IllegalArgumentException, and a load still running at the deadline throws TimeoutException
    // out of load.
    return CacheLoaders.fromAsyncFunction(
        asyncLoader,
        propertyManager.getLongProperty("MODEL_LOAD_TIMEOUT_MINS"),
        TimeUnit.MINUTES);
  }

  @VisibleForTesting
  protected int getCacheLoadThreadCount(PropertyManager propertyManager) {
    return ModelThreadPool.getThreadsByCoreProperty("PREDICT_ML_DATA_MODEL_CACHE_ASYNC_LOADING_THREADS",
        propertyManager);
  }

  /**
   * Returns PREDICT_ML_DATA_MODEL_CACHE_TIMEOUT only when PREDICT_CACHE_MODEL_FILES parses as
   * true, ignoring case; a null value or any other string, such as "yes", gives 0.
   */
  static long getCacheTimeOut(PropertyManager propertyManager) {
    // Without model file caching enabled, a timeout of 0 makes entries expire immediately
    if (Boolean.parseBoolean(propertyManager.getStringProperty("PREDICT_CACHE_MODEL_FILES"))) {
      return propertyManager.getLongProperty("PREDICT_ML_DATA_MODEL_CACHE_TIMEOUT");
    }
    return 0;
  }


  private static final class AsyncModelCacheLoader implements
      AsyncFunction<ModelCacheKey, Optional<Classifier>> {
    private final ModelCacheLoader modelCacheLoader;
    private final ListeningExecutorService pool;

    public AsyncModelCacheLoader(ModelCacheLoader modelCacheLoader, int numThreads) {
      this.modelCacheLoader = modelCacheLoader;
      this.pool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(numThreads));
    }

    @Override
    public ListenableFuture<Optional<Classifier>> apply(final ModelCacheKey cacheKey)
        throws Exception {
      // Each apply queues one load and returns at once; with numThreads at 2, a third key loading
      // at the same time waits in the pool's queue.
      return pool.submit(new Callable<Optional<Classifier>>() {
        @Override
        public Optional<Classifier> call() throws Exception {
          return modelCacheLoader.load(cacheKey);
        }
      });
    }
  }
}
