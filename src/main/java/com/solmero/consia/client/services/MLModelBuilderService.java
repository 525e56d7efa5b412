package com.solmero.consia.client.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.consia.ml.data.builder.MLModelBuilder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Service that builds ML models on some set interval. Intended to run frequently, but
 * only actually build ML models when some configured interval has passed.
 */
public class MLModelBuilderService extends RoboWakefulIntentService {

  private static final Logger logger = LoggerFactory.getLogger();
  public static final int ALARM_TYPE = 0;

  public static final String ML_FEATURE_UPGRADE = "ML_FEATURE_UPGRADE";

  //This ML_BUILD_FREQUENT_MODELS intents are triggered manually from the background jobs to build the fast updating models
  //if they are overdue
  public static final String ML_BUILD_FREQUENT_MODELS = "ML_BUILD_FREQUENT_MODELS";

  static final String ML_MODEL_BUILDER_FIRST_RUN_TIME = "ML_MODEL_BUILDER_FIRST_RUN_TIME";

  @Inject @Named("ILM_ENABLED") private Boolean ilmEnabled;

  @Inject private Provider<MLModelBuilder> modelBuilderProvider;

  @Inject @Named("appMlModelsList")
  private String commaDelimitedAppModelsList;

  public MLModelBuilderService() {
    super("MLModelBuilderService");
  }

  /**
   * changedModels is a ';'-separated list of PredictionType names.
   */
  public static void startService(Context context, String changedModels) {
    Bundle extras = new Bundle();
    extras.putString(ML_FEATURE_UPGRADE, changedModels);
    WakeLockManager.startWakeLockService(context, MLModelBuilderService.class, extras);
  }

  @Override
  public void doWakefulWork(Intent intent, long currentTime) {
    try {
      // check if we need to wait for ML files to be available
      CountDownLatch featuresUpdatedSignal = AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal();
      // A null signal or one already at zero proceeds at once. Otherwise this blocks with no
      // timeout until the feature files are signalled.
      if (featuresUpdatedSignal != null && featuresUpdatedSignal.getCount() > 0) {
        logger.i("MLModelBuilderService: Waiting for feature file available signal");
        featuresUpdatedSignal.await();
        logger.i("MLModelBuilderService: Received signal to start build models");
      }
      ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
      PropertyDao properties = db.getPropertyDao();
      // An upgrade is checked first, so an intent carrying both extras is treated as an upgrade.
      // The upgrade and frequent-model paths skip the checks in shouldBuildModels.
      if (isPostFeatureUpgradeRequest(intent)) {
        logger.d("MLModelBuilderService: detected feature upgrade, executing ...");
        rebuildModelsForUpgrade(intent.getExtras().getString(ML_FEATURE_UPGRADE), properties);
      } else if (isFrequentlyUpdatedModelsRequest(intent)){
        logger.d("MLModelBuilderService: checking if any frequently models require building ...");
        buildFrequentlyUpdatedModelsWhereOverdue(currentTime, db.getKeyValueDao(), properties,
                modelBuilderProvider, commaDelimitedAppModelsList);
      } else {
        if (shouldBuildModels(properties)) {
          buildModelsIfNeeded(currentTime, db.getKeyValueDao(), properties, modelBuilderProvider, commaDelimitedAppModelsList);
        }
      }
    } catch (Exception e) {
      // This also catches InterruptedException from the await, and the finally block still runs.
      logger.e("MLModelBuilderService: Error running:", e);
    } finally {
      // Waiters on the model-files signal are released even when building failed or threw, so they
      // are never left blocked. Counting down a latch that is already at zero has no effect.
      ConsiaDatabaseFactory.getInstance().release();
      logger.i("MLModelBuilderService: Count down models available signal");
      AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal().countDown();
    }
  }

  /**
   * Indicates whether this Intent is a request to build the frequently updated models if they are overdue
   */
  private static boolean isFrequentlyUpdatedModelsRequest(Intent intent) {
    // Only the presence of the extra matters, not its value.
    return intent.hasExtra(ML_BUILD_FREQUENT_MODELS);
  }

  /**
   * Indicates whether this Intent carries the models changed by a feature upgrade
   */
  private static boolean isPostFeatureUpgradeRequest(Intent intent) {
    // An empty string is non-null, so it counts as an upgrade request. It yields an empty model
    // set, and nothing is built.
    return intent.getExtras() != null && intent.getExtras().getString(ML_FEATURE_UPGRADE) != null;
  }

  /**
   * Determines if ML models should be built - used for background jobs. Ensures ML is allowed to run,
   * the model builder service is enabled and learning mode is off.
   */
  private boolean shouldBuildModels(PropertyInterface properties) throws PersistenceException {
    if (!MLUtils.isMLAllowedToRun()) {
      logger.d("MLModelBuilderService: MLModelBuilderService not allowed to run.");
    } else if (!properties.getBooleanValue("ML_MODEL_BUILDER_SERVICE_ENABLED")) {
      logger.d("MLModelBuilderService: ML_MODEL_BUILDER_SERVICE_ENABLED is false. Exit service.");
    } else if (ilmEnabled) {
      logger.w("MLModelBuilder: In learning mode, no models to build");
    } else {
      return true;
    }

    return false;
  }

  private void rebuildModelsForUpgrade(String modelString, PropertyInterface properties) throws PersistenceException {
    Set<PredictionType> changedModels = getChangedModels(modelString);
    MLUtils.retainModelsUsedByApp(changedModels, commaDelimitedAppModelsList);
    if (!changedModels.isEmpty()) {
      MLModelBuilder builder = modelBuilderProvider.get();
      logger.d("Building models %s", changedModels.toString());
      // Build time comes from the clock here, not from the currentTime passed to doWakefulWork.
      if (!builder.buildModels(changedModels, System.currentTimeMillis())) {
        logger.i("Failed to build models " + changedModels.toString());
      }
    }
  }

  private static Set<PredictionType> getChangedModels(@Nullable String modelString) {
    if (Strings.isNullOrEmpty(modelString)) {
      return Collections.emptySet();
    } else {
      Set<ClassifierConstants.PredictionType> changedModels = EnumSet.noneOf(ClassifierConstants.PredictionType.class);
      // Names must match PredictionType constants exactly. An unknown name or a leading empty
      // segment makes valueOf throw, which aborts the whole upgrade. Trailing empty segments are
      // dropped by split.
      String[] modelList = modelString.split(";");
      for (String model : modelList) {
        changedModels.add(ClassifierConstants.PredictionType.valueOf(model));
      }
      return changedModels;
    }
  }

  /**
   * Builds all enabled models if an interval amount of time has passed since the last time the models were built
   * @return true if models were rebuilt, otherwise false
   * @throws PersistenceException thrown if an interval value cannot be retrieved from the database
   */
  @VisibleForTesting
  static boolean buildModelsIfNeeded(long currentTime, KeyValueInterface keys, PropertyInterface props,
      Provider<MLModelBuilder> modelBuilderProvider, String appUsedModels) throws Exception {
    boolean shouldBuild;

    // On the first run the first-run time is stored before building, and building happens
    // regardless of any interval.
    if (isFirstRun(props)) {
      logger.d("MLModelBuilderService: First run of model builder on this device");
      props.setUserValue(ML_MODEL_BUILDER_FIRST_RUN_TIME, Long.toString(currentTime));
      shouldBuild = true;
    } else {
      // The interval depends on how long ago the first run happened.
      shouldBuild = hasIntervalValuePastedSinceLastRun(currentTime, keys,
          getModelBuildInterval(props, getTimeSinceModelsFirstBuilt(currentTime, props)), "ML_MODEL_BUILDER_LAST_RUN_TIME");
    }

    boolean modelsBuilt = false;
    if (shouldBuild) {
      modelsBuilt = buildModels(modelBuilderProvider, getModelsToBuild(props), appUsedModels);
      if (modelsBuilt) {
        // The last-run time advances only after a successful build, so a failed or empty build is
        // retried on the next run.
        keys.setValue("ML_MODEL_BUILDER_LAST_RUN_TIME", String.valueOf(currentTime));
      }
    } else {
      //if not time to build all models check if any specific models need updating
      modelsBuilt = buildFrequentlyUpdatedModelsWhereOverdue(currentTime, keys, props, modelBuilderProvider,appUsedModels);
    }
    return modelsBuilt;
  }

  /**
   * Builds the models that require quick updates if they are overdue.
   * @param currentTime current time in ms
   * @param keys {@link KeyValueInterface}
   * @param props {@link PropertyInterface}
   * @param modelBuilderProvider {@link MLModelBuilder}
   * @param appUsedModels String with names of all models used by application
   * @return true if models were built
   * @throws Exception if a value cannot be read from or written to the database
   */
  private static boolean buildFrequentlyUpdatedModelsWhereOverdue(long currentTime, KeyValueInterface keys, PropertyInterface props,
                                                           Provider<MLModelBuilder> modelBuilderProvider, String appUsedModels) throws Exception {
    logger.d("MLModelBuilderService: Not time to build all models, checking if any specific models should be built");

    EnumSet<PredictionType> modelsToBuild = EnumSet.noneOf(PredictionType.class);
    for (PredictionType modelType : PredictionType.frequentlyBuilt()) {
      // When a model is due, its last-run time is written before the build is attempted. A failed
      // build therefore waits a full interval before the next try.
      if (isTimeToBuildFrequentlyUpdatedModel(currentTime, modelType, props, keys)) {
        modelsToBuild.add(modelType);
      }
    }

    return buildModels(modelBuilderProvider, modelsToBuild, appUsedModels);
  }

  /**
   * @return true if the model should be built based on the interval set for the model
   */
  private static boolean isTimeToBuildFrequentlyUpdatedModel(long currentTime, PredictionType model, PropertyInterface props, KeyValueInterface keys)
          throws Exception {
    // For a model named NAME, the keys are ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL_NAME and
    // ML_MODEL_BUILDER_LAST_RUN_TIME_NAME.
    String modelName = "_" + model.name();
    long interval = props.getLongValue("ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL".concat(modelName));
    String lastRunKey = "ML_MODEL_BUILDER_LAST_RUN_TIME".concat(modelName);
    boolean shouldBuild = hasIntervalValuePastedSinceLastRun(currentTime, keys, interval, lastRunKey);
    if (shouldBuild) {
      keys.setValue(lastRunKey, String.valueOf(currentTime));
    }
    return shouldBuild;
  }

  private static boolean isFirstRun(PropertyInterface props) throws PersistenceException {
    // -1 means no first-run time has been stored yet.
    return props.getLongValue(ML_MODEL_BUILDER_FIRST_RUN_TIME) == -1;
  }

  private static long getTimeSinceModelsFirstBuilt(long currentTime, PropertyInterface props) throws PersistenceException {
    long firstRun = props.getLongValue(ML_MODEL_BUILDER_FIRST_RUN_TIME);
    return currentTime - firstRun;
  }

  private static boolean hasIntervalValuePastedSinceLastRun(long currentTime, KeyValueInterface keys, long interval, String keyName)
          throws PersistenceException {
    // An interval of zero or less disables building for that key.
    if (interval > 0) {
      long lastRun = keys.getLongValue(keyName);
      long timeSinceLastRun = currentTime - lastRun;
      // Example: a model last built 10 h ago with a 12 h interval is not due. At exactly 12 h it
      // is due, because the check uses >=.
      if (timeSinceLastRun < interval) {
        logger.d("MLModelBuilderService: Not time to build models. Time since models were last built is %d hours and configured to build every %d hours."
            , TimeUnit.MILLISECONDS.toHours(timeSinceLastRun), TimeUnit.MILLISECONDS.toHours(interval));
      } else {
        logger.d("MLModelBuilderService: Building models. Time since models were last built is %d hours and configured to build every %d hours."
            , TimeUnit.MILLISECONDS.toHours(timeSinceLastRun), TimeUnit.MILLISECONDS.toHours(interval));
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the interval that should be used to build models. This number will either be the default ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL,
   * or in the initial period after the models were first built, the ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL_FREQUENT value will be used.
   */
  private static long getModelBuildInterval(PropertyInterface props, long timeSinceModelsFirstBuilt)
      throws PersistenceException {
    // The period is in days and is compared in ms. Example: with a 7-day period and a first run 3
    // days ago, the frequent interval applies.
    long initialBuildPeriod = props.getLongValue("ML_MODEL_BUILDER_SERVICE_INITIAL_FREQUENT_PERIOD_DAYS");

    // Past the "frequent build" period use the normal interval, otherwise the frequent one
    if (timeSinceModelsFirstBuilt > TimeUnit.DAYS.toMillis(initialBuildPeriod)) {
      return props.getLongValue("ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL");
    } else {
      long interval = props.getLongValue("ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL_FREQUENT");
      logger.d("MLModelBuilderService: Using frequent build interval of %d hours as first model was built only %d hours ago."
          , TimeUnit.MILLISECONDS.toHours(interval), TimeUnit.MILLISECONDS.toHours(timeSinceModelsFirstBuilt));
      return interval;
    }
  }

  /**
   * @param modelBuilderProvider   models builder
   * @param predictionTypes models that should be built
   * @param appModelList names of the models used by the application
   */
  private static boolean buildModels(Provider<MLModelBuilder> modelBuilderProvider, Set<PredictionType> predictionTypes,
                                     String appModelList) {
    //Only build the models used by the application
    MLUtils.retainModelsUsedByApp(predictionTypes, appModelList);
    // If none of the requested models is used by the app, nothing is built and false is returned.
    if (predictionTypes.isEmpty()) {
      return false;
    }
    logger.d("MLModelBuilderService: Time to build models.");

    Stopwatch watch = new Stopwatch().start();

    boolean result = modelBuilderProvider.get().buildModels(predictionTypes, System.currentTimeMillis());

    logger.d("MLModelBuilderService: Finished building models. Time taken to build: %d ms", watch.elapsed(TimeUnit.MILLISECONDS));
    return result;
  }

  /**
   * Returns the models that should be built when it's time to build models. the set of models may be a subset of all models if
   * battery learning is still running, or all models once battery learning is complete.
   */
  private static EnumSet<PredictionType> getModelsToBuild(PropertyInterface props) throws PersistenceException {
    EnumSet<PredictionType> modelsToBuild;
    if (props.getBooleanValue("BATTERY_LEARNING_MODE_COMPLETE")) {
      modelsToBuild = EnumSet.allOf(PredictionType.class); // all models
    } else {
      // Until battery learning completes, every model except BATTERYCHARGE and BATTERYDRAIN is
      // built.
      modelsToBuild = EnumSet.complementOf(EnumSet.of(PredictionType.BATTERYCHARGE, PredictionType.BATTERYDRAIN));
    }

    logger.d("MLModelBuilderService: Building models: %s", modelsToBuild);
    return modelsToBuild;
  }
}
