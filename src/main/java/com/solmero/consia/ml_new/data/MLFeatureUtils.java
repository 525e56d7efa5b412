/*
 * Derives per-prediction-type file names and time limits for feature and model files. File names
 * start from the prediction type's name, optionally joined to a user ID with an underscore;
 * samples files get ".qff" and models get ".mdl". The history window and maximum event duration
 * come from PropertyManager keys chosen by prediction type. The delete helper finds a feature
 * file's model file by swapping extensions read from properties, then removes it if present.
 */
package com.solmero.consia.ml_new.data;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MLFeatureUtils {

  private final static Logger logger = LoggerFactory.getLogger();

  public static String getPositiveSamplesFilename(
      PredictionType predictionType, String modelUserID) {
    return getExtensionlessPositiveSamplesFilename(predictionType, modelUserID) //
        + ".qff";
  }

  public static String getExtensionlessPositiveSamplesFilename(
      PredictionType predictionType, String modelUserID) {

    // Null and empty IDs behave alike: "u1" yields getName() + "_u1", while null or "" yields
    // getName() alone.
    final boolean hasExtraID = modelUserID != null && modelUserID.length() != 0;

    if (hasExtraID) {
      return predictionType.getName() + "_" + modelUserID;
    } else {
      return predictionType.getName();
    }
  }

  public static String getAllCasesSamplesFilename() {
    return "all.qff";
  }

  public static String getIndividualModelFilename(
      PredictionType predictionType, String modelUserID) {
    return getExtensionlessPositiveSamplesFilename(predictionType, modelUserID) //
        + ".mdl";
  }

  /**
   * PLACE and PLACEMOVE share one property key, as do BATTERYDRAIN and BATTERYCHARGE; any type not
   * listed keeps -1.
   */
  public static long getEarliestAllowedStartTime(PredictionType predictionType,
      PropertyManager propertyManagerReference) {

    long numDaysBack = -1;

    if (predictionType.equals(PredictionType.APP)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_APP");
    } else if (predictionType.equals(PredictionType.PHONEON)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_PHONEON");
    } else if (predictionType.equals(PredictionType.PLACE)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_PLACE");
    } else if (predictionType.equals(PredictionType.PLACEMOVE)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_PLACE");
    } else if (predictionType.equals(PredictionType.BATTERYDRAIN)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_BATTERY");
    } else if (predictionType.equals(PredictionType.BATTERYCHARGE)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_BATTERY");
    } else if (predictionType.equals(PredictionType.MOST_LIKELY_APPS)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_MOST_LIKELY_APPS");
    } else if (predictionType.equals(PredictionType.CONTACTS)) {
      numDaysBack = propertyManagerReference
          .getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_CONTACTS");
    }

    // Only a positive day count produces a cutoff; for example, 7 days gives now minus 604,800,000
    // ms. Zero, negative and unlisted types return 1, one millisecond past the epoch, instead of a
    // recent cutoff.
    if (numDaysBack > 0) {
      final long essentialStartTime = System.currentTimeMillis()
          - TimeUnit.DAYS.toMillis(numDaysBack);
      return essentialStartTime;
    }

    return 1;
  }

  /**
   * APP, MOST_LIKELY_APPS and ALL share the app duration key, and PHONEON uses the screen key;
   * every other type returns -1 unchanged.
   */
  public static long getMaxEventDuration(PredictionType predictionType,
      PropertyManager propertyManagerReference) {

    long maxDurationMs = -1;

    if (predictionType.equals(PredictionType.APP)) {
      maxDurationMs = propertyManagerReference
          .getLongProperty("PREDICT_MAX_APP_EVENT_DURATION");
    } else if (predictionType.equals(PredictionType.PHONEON)) {

      maxDurationMs = propertyManagerReference
          .getLongProperty("PREDICT_MAX_SCREEN_EVENT_DURATION");

    } else if (predictionType.equals(PredictionType.MOST_LIKELY_APPS)) {
      maxDurationMs = propertyManagerReference
          .getLongProperty("PREDICT_MAX_APP_EVENT_DURATION");
    } else if (predictionType.equals(PredictionType.ALL)) {
      maxDurationMs = propertyManagerReference
          .getLongProperty("PREDICT_MAX_APP_EVENT_DURATION");
    }

    return maxDurationMs;
  }

  public static void deleteOldModelFileAsFeatureFileHasNoRecentData(
      final PropertyManager propertyManagerReference,
      final File featureFile) {
    final String featureFileExtension = propertyManagerReference
        .getStringProperty("SAMPLES_FILE_EXTENSION");
    final String modelFileExtension = propertyManagerReference
        .getStringProperty("MODEL_SAVED_FILE_EXTENSION");

    // String.replace swaps every occurrence of the feature extension text in the whole absolute
    // path, not only the trailing suffix.
    final String modelFileName = featureFile.getAbsolutePath().replace(
        featureFileExtension, modelFileExtension);

    final File oldModelFile = new File(modelFileName);

    // A missing model file leads to no action; the delete outcome is only logged, and a failure
    // raises nothing.
    if (oldModelFile.exists()) {
      final boolean deletedSuccessfully = oldModelFile.delete();
      logger
          .d("MLFeatureUtils: Attempt to delete model: %s was successful(%b)",
              oldModelFile.getAbsolutePath(), deletedSuccessfully);
    }

  }
}
