/*
 * Loads one classifier for a cache key by building a model file name from the key's prediction
 * type and object name and reading that file under the injected root directory. Before reading, it
 * blocks until the shared model-files-available latch reaches zero. A null result from the file
 * loader becomes an absent Optional, which the cache stores like any other value.
 */
package com.solmero.consia.client.predict.cache.ml;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.FeatureFileLoader;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.attribute.AttributeConstants;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * ModelCacheLoader provides a cache loader for use by the predictive model cache
 *
 */
@VisibleForTesting
class ModelCacheLoader extends CacheLoader<ModelCacheKey, Optional<Classifier>> {
  private static final Logger logger = LoggerFactory.getLogger();
  private final FeatureFileLoader featureFileLoader;
  private final File rootDir;

  @Inject
  @VisibleForTesting
  ModelCacheLoader(FeatureFileLoader featureFileLoader, @Named("RootDir") File rootDir) {
    this.featureFileLoader = featureFileLoader;
    this.rootDir = rootDir;
  }

  @Override
  public Optional<Classifier> load(final ModelCacheKey key) throws Exception {
    // Wait till client signals that model files are safe to read
    CountDownLatch modelFilesAvailableSignal = AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal();

    // A null latch means no signal has been set up, so loading goes ahead at once; a count of zero
    // skips both the wait and the log lines.
    if (modelFilesAvailableSignal != null) {
      if (modelFilesAvailableSignal.getCount() > 0) {
        logger.i("ModelCacheLoader: Waiting for model files available signal");
        // This await has no timeout, so the only bound on the caller is the timeout of the async
        // loader that wraps this one; an interrupt throws InterruptedException out of load.
        modelFilesAvailableSignal.await();
        logger.i("ModelCacheLoader: Received signal to load models");
      }
    }

    String individualModelFilename = MLFeatureUtils.getIndividualModelFilename(key.predictType,
        key.objectName);
    logger.d("MLPredictionImpl: Loading Data model: %s", individualModelFilename);
    return Optional.fromNullable(featureFileLoader.loadDataModelFast(rootDir,
        individualModelFilename, key.getPredictType()));
  }
}
