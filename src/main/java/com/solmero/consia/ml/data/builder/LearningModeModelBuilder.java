/*
 * Decides when learning modes may end by first building the models they need under a wake lock
 * tied to MLModelBuilderService. Initial learning builds every prediction type except the two
 * battery types, battery learning builds only those two, and app learning builds one app package's
 * model. Each canExit method returns true whatever the build result, and failures are only logged.
 * The current time is read from the injected supplier inside the locked task, so the timestamp
 * reflects when the build actually runs.
 */
package com.solmero.consia.ml.data.builder;

import android.content.Context;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.services.MLModelBuilderService;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.learning.LearningModeAuthority;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.util.EnumSet;
import java.util.concurrent.Callable;

@Singleton
public class LearningModeModelBuilder implements LearningModeAuthority {
  /**
   * EnumSet.complementOf of this set yields every other prediction type, which is the set built
   * for initial learning.
   */
  private static final EnumSet<ClassifierConstants.PredictionType> BATTERY_MODELS = EnumSet.of(ClassifierConstants.PredictionType.BATTERYCHARGE, ClassifierConstants.PredictionType.BATTERYDRAIN);
  private static final Logger logger = LoggerFactory.getLogger();
  private final MLModelBuilder mlModelBuilder;
  private final Context context;
  private final Supplier<Long> currentTimeSupplier;
  /**
   * Guice injects this field after the constructor runs, so it is read only in later calls.
   */
  @Inject @Named("appMlModelsList") private String commaDelimitedAppModelsList;

  @Inject
  public LearningModeModelBuilder(MLModelBuilder mlModelBuilder, Supplier<Long> currentTimeSupplier, Context context) {
    this.currentTimeSupplier = currentTimeSupplier;
    this.mlModelBuilder = mlModelBuilder;
    this.context = context;
  }

  @Override
  public boolean canExitLearningMode(final String appPackageName) {
    // A false or failed build is only logged, and the method still returns true.
    if(!buildAppModelUnderModelBuilderWakelock(appPackageName)) {
      logger.d("Problem building model for app: %s", appPackageName);
    }
    return true;
  }

  @Override
  public boolean canExitInitialLearningMode() {
    buildModelsUnderModelBuilderWakelock(EnumSet.complementOf(BATTERY_MODELS));
    return true;
  }

  @Override
  public boolean canExitBatteryLearningMode() {
    buildModelsUnderModelBuilderWakelock(BATTERY_MODELS);
    return true;
  }

  private boolean buildModelsUnderModelBuilderWakelock(final EnumSet<ClassifierConstants.PredictionType> modelsToBuild) {
    boolean result = false;
    try {
      // The emptiness check follows this call; if the set is empty, no wake lock is taken and
      // false is returned.
      MLUtils.retainModelsUsedByApp(modelsToBuild, commaDelimitedAppModelsList);
      if(!modelsToBuild.isEmpty()) {
        // Exceptions from taking the wake lock or from the build are caught below, leaving result
        // false.
        result = WakeLockManager.runUnderWakeLock(context, MLModelBuilderService.class, new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
            long currentTime = currentTimeSupplier.get();
            return mlModelBuilder.buildModels(modelsToBuild, currentTime);
          }
        });
      }
    } catch (Exception e) {
      logger.e("Problem building models(%s) before exiting learning mode", e, modelsToBuild);
    }
    return result;
  }

  private boolean buildAppModelUnderModelBuilderWakelock(final String appPackageName) {
    boolean result = false;
    try {
      result = WakeLockManager.runUnderWakeLock(context, MLModelBuilderService.class, new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          long currentTime = currentTimeSupplier.get();
          return mlModelBuilder.buildAppModel(appPackageName, currentTime);
        }
      });
    } catch (Exception e) {
      logger.e("Problem building app model(%s) before exiting learning mode", e, appPackageName);
    }
    return result;
  }
}
