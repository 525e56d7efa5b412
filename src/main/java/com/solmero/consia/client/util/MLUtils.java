package com.solmero.consia.client.util;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MLUtils {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Determines whether Machine learning data collection is allowed to run
	 * @return <code>true</code> if the machine learning data collection is allowed to run, <code>false</code> otherwise
	 */
	public static boolean isMLAllowedToRun() {
		boolean mlDataCaptureEnabled = false;
		try {
			ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
			mlDataCaptureEnabled = (!db.getPropertyDao().getBooleanValue("PREDICT_ML_DATA_CAPTURE_SERVER_KILL_SWITCH")
					&& db.getPropertyDao().getBooleanValue("PREDICT_ML_DATA_CAPTURE_ENABLED"));
		} catch (Exception e) {
			logger.e("MLUtils.isMLAllowedToRun: error writing bluetooth connection details to stats.", e);
			mlDataCaptureEnabled = true;
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}

		return mlDataCaptureEnabled;
	}

	/**
	 * Determines whether Machine learning data upload is allowed to run
	 * @return <code>true</code> if the machine learning data upload is enabled, <code>false</code> otherwise
	 */
	public static boolean isMLDataUploadEnabled() {
		boolean mlDataUploadEnabled = false;
		try {

			ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
			mlDataUploadEnabled = (! db.getPropertyDao().getBooleanValue("PREDICT_ML_DATA_CAPTURE_SERVER_KILL_SWITCH")
					&& db.getPropertyDao().getBooleanValue("PREDICT_ML_UPLOAD_DATA_ENABLED"));
		} catch (Exception e) {
			logger.e("MLUtils.isMLDataUploadEnabled: error writing bluetooth connection details to stats.", e);
			mlDataUploadEnabled = true;
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
		return mlDataUploadEnabled;
	}

	/**
	 *
	 * @param propertyDao
	 * @return true if it is the first time ML has been activated for this user
	 * @throws PersistenceException
	 */
	public static boolean isMLFirstRun(PropertyInterface propertyDao) throws PersistenceException {
		long featureCaptureFirstRunTime = propertyDao.getLongValue("ML_FEATURE_CAPTURE_FIRST_RUN_TIME");
		return featureCaptureFirstRunTime == -1;
	}

	/**
	 *
	 * @param currentTime
	 * @param propertyDao
	 * @return true if the current time past the time of the ILP
	 * @throws PersistenceException
	 */
	public static boolean isMLPastIlp(long currentTime, PropertyInterface propertyDao) throws PersistenceException {
		long featureCaptureFirstRunTime = propertyDao.getLongValue("ML_FEATURE_CAPTURE_FIRST_RUN_TIME");
		long timeElapsed = currentTime - featureCaptureFirstRunTime;
		long mlILPPeriodDays = propertyDao.getLongValue("PREDICT_ML_INITIAL_LEARNING_PERIOD_DAYS");
		return timeElapsed >= TimeUnit.DAYS.toMillis(mlILPPeriodDays);
	}

	/**
	 *
	 * @param propertyDao
	 * @return true if currently within ILP or this is the first run
	 * @throws PersistenceException
	 */
	public static boolean isMLWithinIlp(PropertyInterface propertyDao) throws PersistenceException {
		return isMLFirstRun(propertyDao) || !isMLPastIlp(System.currentTimeMillis(), propertyDao);
	}

	public static boolean isMLActivityCaptureAllowedToRun() {
		boolean motionCaptureEnabled = false;
		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			motionCaptureEnabled = db.getPropertyDao().getBooleanValue("MOTION_FEATURE_CAPTURE_SERVICE_ENABLED");
		} catch (Exception e) {
			logger.e("Unable to get property MOTION_FEATURE_CAPTURE_SERVICE_ENABLED", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return motionCaptureEnabled;
	}

	/**
	 * 
	 * Retains models that are used by apps given in <code>data</code>. The actual filtering is done by this method,
	 * but this method just alters the given <code>models</code> and doesn't return any data.
	 * 
	 * @param models
	 *            A {@link Set} of predicted models.
	 * @param data
	 *            Comma-delimited list of models to a certain app.
	 */
	public static void retainModelsUsedByApp(Set<PredictionType> models, String data) {
		EnumSet<PredictionType> extractedModels = parseModelsFromList(data);
		if (!extractedModels.isEmpty() && (models != null)) {
			if (models.retainAll(extractedModels)) {
				logger.d("MLUtils.retainModelsUsedByApp: models remaining after filtering: %s", models);
			}
		}
	}

	/**
	 * 
	 * Given comma-delimited list of models, creates {@link EnumSet} of them.
	 * 
	 * @param data
	 *            Comma-delimited list of models to a certain app.
	 * @return {@link EnumSet} of models parsed from <code>data</code> list.
	 */
	private static EnumSet<PredictionType> parseModelsFromList(String data) {
		EnumSet<PredictionType> models = EnumSet.noneOf(PredictionType.class);
		if (data != null && !data.isEmpty()) {
			String[] predictionStrings = data.split(",");
			for (String predictionString : predictionStrings) {
				models.add(PredictionType.valueOf(predictionString));
			}
		}
		return models;
	}
}
