/*
 * Guice module that wires the prediction client. It installs the two cache modules, binds a
 * CPU-time Ticker and a wall-clock time Supplier, and maps capture, feature-file and model-builder
 * interfaces to their implementations. It also provides PredictManager and the root and temp
 * directories. Some bindings are singletons and others are unscoped, so each injection of those
 * gets a new instance.
 */
package com.solmero.consia.client.predict;

import android.os.Debug;

import com.google.common.base.Supplier;
import com.google.common.base.Ticker;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.client.capture.FeatureCapturer;
import com.solmero.consia.client.capture.FeatureCapturerImpl;
import com.solmero.consia.client.capture.MLFeatureCapture;
import com.solmero.consia.client.capture.MLFeatureCaptureImpl;
import com.solmero.consia.client.predict.cache.CacheModule;
import com.solmero.consia.client.predict.cache.ml.MLPredictionCacheModule;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.predict.impl.MLPredictionImpl;
import com.solmero.consia.learning.LearningModeAuthority;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.builder.LearningModeModelBuilder;
import com.solmero.consia.ml.data.builder.MLModelBuilder;
import com.solmero.consia.ml.data.builder.MLModelBuilderImpl;
import com.solmero.consia.ml.data.upgrade.MLFeatureFileEditor;
import com.solmero.consia.ml.data.upgrade.MLFeatureFileEditorImpl;
import com.solmero.consia.ml.data.upgrade.MLFeatureFileModifier;
import com.solmero.consia.ml.data.upgrade.MLFeatureFileModifierImpl;

import java.io.File;

public class PredictionModule extends AbstractModule {
  private final static Logger logger = LoggerFactory.getLogger();

  /**
   * Reads the calling thread's CPU time, not elapsed time, so anything timed with the injected
   * Ticker excludes time the thread spends waiting or sleeping.
   */
  private static final Ticker THREAD_CPU_TIME_TICKER = new Ticker() {
    @Override
    public long read() {
      return Debug.threadCpuTimeNanos();
    }
  };

  private static final class CurrentTimeSupplier implements Supplier<Long> {
    @Override
    public Long get() {
      return System.currentTimeMillis();
    }
  }

  /**
   * The PropertyManager argument is accepted but not stored or used.
   */
  public PredictionModule(PropertyManager propertyManager) {
  }

  @Override
  protected void configure() {
    install(new CacheModule());

    install(new MLPredictionCacheModule());

    bind(Ticker.class).toInstance(THREAD_CPU_TIME_TICKER);

    // The anonymous TypeLiteral keeps the Long type argument, which erasure would drop, so the
    // binding matches injections of Supplier<Long>.
    bind(new TypeLiteral<Supplier<Long>>() {
    }).to(CurrentTimeSupplier.class).in(Scopes.SINGLETON);

    bind(LearningModeAuthority.class).to(LearningModeModelBuilder.class).in(
        Scopes.SINGLETON);

    bind(FeatureCapturer.class).to(FeatureCapturerImpl.class).in(
        Scopes.SINGLETON);
    // Unscoped, so each injection creates a new MLFeatureCaptureImpl. The same applies to
    // MLModelBuilder below.
    bind(MLFeatureCapture.class).to(MLFeatureCaptureImpl.class);

    bind(MLFeatureFileEditor.class).to(MLFeatureFileEditorImpl.class).in(
        Scopes.SINGLETON);
    bind(MLFeatureFileModifier.class).to(MLFeatureFileModifierImpl.class).in(
        Scopes.SINGLETON);

    bind(MLModelBuilder.class).to(MLModelBuilderImpl.class);
    // The message names the Old builder on every configure call.
    logger.i("Using %s model builder", "Old");
  }

  @Provides
  protected PredictManager providePredictManager(Injector injector) {
    // Not scoped here, so the injector is asked again on each provision. Whether instances are
    // shared depends on how MLPredictionImpl itself is scoped.
    return injector.getInstance(MLPredictionImpl.class);
  }

  @Provides
  @Singleton
  @Named("RootDir")
  public File provideRootDir() {
    // Singleton, so the root directory is computed once per injector.
    return MLPredictUtils.getRootDir();
  }

  @Provides
  @Singleton
  @Named("TempDir")
  public File provideTempDir() {
    return MLPredictUtils.getTempDir();
  }

}
