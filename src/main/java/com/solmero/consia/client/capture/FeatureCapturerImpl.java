/*
 * Turns device events into labelled training examples for on-device prediction, keeping state
 * between calls in the key-value store. A screen-on event or a switch to a new valid
 * (non-blacklisted) foreground app stores an attribute snapshot as a string. A later event
 * (another app switch, a switch to a blacklisted app, or screen off) reads the snapshot back,
 * stamps its end time, caps its duration and appends it to a positive-samples file under rootDir.
 * Place changes are tracked as a three-deep grid and place history, and each move writes a
 * PLACEMOVE and a PLACE example. Each public entry point takes the database from
 * ConsiaDatabaseFactory and releases it in finally, and does nothing when
 * MLUtils.isMLAllowedToRun() is false.
 */
package com.solmero.consia.client.capture;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.services.FrequentlyBuiltsModelsScheduler;
import com.solmero.consia.client.services.MLModelBuilderService;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.blacklist.EventBlacklistCacheKey;
import com.solmero.consia.data.blacklist.Util;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.attribute.lists.AllAppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.PhoneOnAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Captures specific features on device. Writes features to file, capture new examples or recent data, etc.
 */
public class FeatureCapturerImpl implements FeatureCapturer {

	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Resolved once when the class loads; every samples file written here goes under this
	 * directory.
	 */
	private static File rootDir = MLPredictUtils.getRootDir();

	private final ActivityManager activityManager;
	private final Context context;
	/**
	 * Consulted through Util.isBlackListed to decide whether the current foreground app counts as
	 * valid, that is, whether it can start or end an app example.
	 */
	private final Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>> appEventsBlacklist;
	private final MLFeatureCapture mlFeatureExtractor;
	private final DeviceStatus deviceStatus;
	private final PropertyManager propertyManager;
	
	@Inject
	public FeatureCapturerImpl(final Context context, final ActivityManager activityManager,
			@Named("AppEventBlacklistCache") final Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>> appEventsBlacklist,
			final MLFeatureCapture mlFeatureExtractor, final DeviceStatus deviceStatus, final PropertyManager propertyManager) {
		this.context = context;
		this.activityManager = activityManager;
		this.appEventsBlacklist = appEventsBlacklist;
		this.mlFeatureExtractor = mlFeatureExtractor;
		this.deviceStatus = deviceStatus;
		this.propertyManager = propertyManager;
	}

	@Override
	public void captureAppFeatures(long timeNow) {
		// Acquired before the try so that the release in finally pairs with it, including on the
		// early return below.
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			if (!MLUtils.isMLAllowedToRun()) {
				logger.d("FeatureCapturer: captureAppFeatures not allowed to run.");
				return;
			}
			if (propertyManager.getBooleanProperty("APP_ON")) {
				String foregroundApp = getForegroundApp();

				ImmutableList.Builder<KeyValueEntity> keyValueBatch = ImmutableList.builder();
				KeyValueDao keyValueDao = db.getKeyValueDao();
				// A null or empty package skips capture, but the empty batch is still passed to
				// batchUpdate.
				if (foregroundApp != null && foregroundApp.length() > 0) {
					captureForegroundAppFeatures(timeNow, keyValueDao, keyValueBatch, foregroundApp);
				}
				// Applied after captureForegroundAppFeatures has run, so the new ML_APP_ATTRIBUTES
				// snapshot in the batch lands after writeAppFeatures has cleared that key with
				// setValue, and the fresh snapshot survives.
				keyValueDao.batchUpdate(keyValueBatch.build());
			}
		} catch (Exception e) {
			logger.e("FeatureCapturer: error captureAppFeatures", e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	protected String getForegroundApp() {
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		// getRunningTasks(1) returns at most the most recent task; its base activity's package is
		// taken as the foreground app, and null is returned when no task is reported.
		return runningTasks != null && runningTasks.size() > 0 ? runningTasks.get(0).baseActivity.getPackageName() : null;
	}

	/*
	 * Write stats to file if the write conditions are met.
	 */
	private void captureForegroundAppFeatures(long timeNow, KeyValueDao keyValueDao, ImmutableList.Builder<KeyValueEntity> keyValueBatch,
			String foregroundApp) throws Exception {

		// Worked case: last app "a" valid, now "b" valid: a's stored snapshot is written, a new
		// snapshot starts for b, and the history shifts. If b is blacklisted instead, only a's
		// snapshot is written, FOREGROUND1 stays "a" and the validity flag becomes false. If "a"
		// then returns, the second rule in shouldCaptureNewAppFeatureData starts a new snapshot
		// for it.
		boolean isValidForegroundApp = !Util.isBlackListed(foregroundApp, appEventsBlacklist);
		int numValidForegroundSwitches = keyValueDao.getIntValue("ML_APP_NUM_VALID_FOREGROUND_SWITCHES");
		boolean isCurrForegroundAppValid = keyValueDao.getBooleanValue("ML_APP_IS_FOREGROUND_VALID");
		MLFeatureCaptureImpl.AppUsage lastApp = MLFeatureCaptureImpl.AppUsage.parse(keyValueDao.getStringValue("ML_APP_FOREGROUND1"));
		// The validity flag always follows the current app, whichever branch runs below, so the
		// next call compares against it.
		keyValueBatch.add(new KeyValueEntity("ML_APP_IS_FOREGROUND_VALID", isValidForegroundApp));

		if (shouldCaptureNewAppFeatureData(isValidForegroundApp, foregroundApp, lastApp.pkg, numValidForegroundSwitches, isCurrForegroundAppValid)) {
			// Trigger creation of new example using the features up to this point time timeNow
			// Write the last app's features under the last app's name.
			// Note: the last app is definitely a valid app.
			if (isCurrForegroundAppValid) {
				writeAppFeatures(timeNow, keyValueDao, lastApp.pkg);
			}

			// Capture new features for the new foreground app.
			AppAttributeList featureStat = mlFeatureExtractor.captureAppFeatureData(timeNow, timeNow);
			// Stored as its string form; writeAppFeaturesToFile later splits it on commas to
			// rebuild the attribute list.
			keyValueBatch.add(new KeyValueEntity("ML_APP_ATTRIBUTES", featureStat.toString()));
			
			// Buffer the foreground apps and update valid foreground switches count only if app is valid.
			MLFeatureCaptureImpl.AppUsage appInFg = new MLFeatureCaptureImpl.AppUsage(foregroundApp, timeNow, timeNow);
			// FOREGROUND1 becomes the new app with start and end both at timeNow, and the previous
			// FOREGROUND1 moves to FOREGROUND2, so the two most recent apps are kept.
			keyValueBatch.add(new KeyValueEntity("ML_APP_FOREGROUND1", appInFg.toString()));
			keyValueBatch.add(new KeyValueEntity("ML_APP_FOREGROUND2", lastApp.toString()));
			// Counts valid app switches in the current screen session; resetSessionStats sets it
			// back to 0 on screen off.
			keyValueBatch.add(new KeyValueEntity("ML_APP_NUM_VALID_FOREGROUND_SWITCHES", numValidForegroundSwitches + 1));
		} else if (!isValidForegroundApp && isCurrForegroundAppValid) {
			// Previous app is valid, but current app is not. Write the previous app's features to file.
			logger.d("FeatureCapturer: changed to invalid app from valid app: FROM: %s TO: %s", lastApp.pkg, foregroundApp);
			// writeAppFeatures clears ML_APP_ATTRIBUTES, so a later screen off for the same app
			// finds a blank stat and does not write it twice.
			writeAppFeatures(timeNow, keyValueDao, lastApp.pkg);
		} else {
			logger.d("FeatureCapturer: using the same app: %s or still using invalid app, isValid: %s", foregroundApp, isValidForegroundApp);
		}
	}

	/*
	 * Check if new app feature data should be captured for the current foreground app.
	 */
	private static boolean shouldCaptureNewAppFeatureData(final boolean isValid, final String app, final String lastApp,
			final int numSwitches, final boolean lastAppValid) {
		// Each true case needs the current app to be valid, so a blacklisted app never starts a
		// snapshot. The caller has already ruled out a null app; a null lastApp makes equals false
		// and takes this first branch.
		if (isValid && !app.equals(lastApp)) {
			logger.d("FeatureCapturer: changed app FROM: %s TO: %s ", lastApp, app);
			return true;
		} else if (isValid && app.equals(lastApp) && !lastAppValid) {
			// same valid app again after an invalid one.
			logger.d("FeatureCapturer: changed from invalid TO: %s, but %s already written so capture again.", app, app);
			return true;
		} else if (isValid && numSwitches < 1) {
			logger.d("FeatureCapturer: valid foreground app: %s, start of new session", app);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean captureSample() {
		logger.d("FeatureCapturer::captureSample: capturing feature sample");
		// Delegates directly; it does not touch the database or check isMLAllowedToRun.
		return mlFeatureExtractor.captureFeatureSample();
	}

	/*
	 * Update place features and check to see if there is a move between place transitions. Linear processing for move example.
	 */
	@Override
	public void captureLocationFeatures(final long gridId, final Place place, final long timestamp) {
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			if (!MLUtils.isMLAllowedToRun()) {
				logger.d("FeatureCapturer: captureLocationFeatures not allowed to run.");
				return;
			}
			if (propertyManager.getBooleanProperty("APP_ON")) {
				ImmutableList.Builder<KeyValueEntity> kvBatch = ImmutableList.builder();
				KeyValueDao keyValueDao = db.getKeyValueDao();

				String gridFeature1 = keyValueDao.getStringValue("ML_GRID_FEATURE_1");
				// First fix with no grid history: both histories start with "id:timestamp" and no
				// move is recorded.
				if (gridFeature1 == null || gridFeature1.equals("")) {
					kvBatch.add(new KeyValueEntity("ML_PLACE_FEATURE_1", place.getId() + ":" + timestamp));
					kvBatch.add(new KeyValueEntity("ML_GRID_FEATURE_1", gridId + ":" + timestamp));

				} else if (gridId != Long.parseLong(gridFeature1.split(":")[0])) {
					String gridFeature2 = keyValueDao.getStringValue("ML_GRID_FEATURE_2");
					kvBatch.add(new KeyValueEntity("ML_GRID_FEATURE_1", gridId + ":" + timestamp));
					kvBatch.add(new KeyValueEntity("ML_GRID_FEATURE_2", gridFeature1));
					// Shifts the history one step: the new grid goes to slot 1, the old slot 1 to
					// 2 and the old slot 2 to 3; an older slot 3 is dropped.
					kvBatch.add(new KeyValueEntity("ML_GRID_FEATURE_3", gridFeature2));

					// Expected to be "placeId:startTimeMillis"; this key is only read here. When
					// it is blank, grid history still shifts but no move example is written.
					String placeVisitStartTime = keyValueDao.getStringValue("CURRENT_PLACE_VISIT_START_TIME");
					if (placeVisitStartTime != null && !placeVisitStartTime.equals("")) {
						long lastPlaceId = Long.parseLong(placeVisitStartTime.split(":")[0]);

						if (place.getId() != lastPlaceId) {
							long startTime = Long.parseLong(placeVisitStartTime.split(":")[1]);
							// Whole minutes, truncated: for example, timestamp − startTime =
							// 5,400,000 ms gives 5,400,000 / 60,000.0 = 90.0, so 90.
							int prevVisitDuration = (int) ((timestamp - startTime) / (1000.0 * 60));
							writeMovePlaceFeatures(place, timestamp, kvBatch, keyValueDao, lastPlaceId, prevVisitDuration);
						}
					}

				}

				keyValueDao.batchUpdate(kvBatch.build());

			}

		} catch (PersistenceException e) {
			logger.e("FeatureCapturer.error capturing location feature stats.", e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	/**
	 * Writes a move example and a place example, then queues the shifted place history in kvBatch,
	 * which the caller persists after both files are written.
	 */
	private void writeMovePlaceFeatures(final Place place, final long timestamp, final ImmutableList.Builder<KeyValueEntity> kvBatch, final KeyValueDao keyValueDao,
			long lastPlaceId, int prevVisitDuration) throws PersistenceException {
		String placeFeature2 = keyValueDao.getStringValue("ML_PLACE_FEATURE_2");
		String placeFeature3 = keyValueDao.getStringValue("ML_PLACE_FEATURE_3");
		String placeFeature2Id = "";
		String placeFeature3Id = "";

		int placeFeature2Freq = 0;
		int placeFeature3Freq = 0;
		// A missing slot leaves id "" and value 0. A present value must hold "id:int", or
		// Integer.parseInt throws.
		if (placeFeature2 != null) {
			String f2 = placeFeature2.split(":")[0];
			int f2count = Integer.parseInt(placeFeature2.split(":")[1]);
			placeFeature2Id = f2;
			placeFeature2Freq = f2count;
		}
		if (placeFeature3 != null) {
			String f3 = placeFeature3.split(":")[0];
			int f3count = Integer.parseInt(placeFeature3.split(":")[1]);
			placeFeature3Id = f3;
			placeFeature3Freq = f3count;
		}

		long placeServiceRunInterval = propertyManager.getLongProperty("LOCATION_SERVICE_RUN_INTERVAL");
		// Move window covers the one location-service interval ending at timestamp, with label
		// "yes", the place just left, the minutes spent there, and the older history slot.
		AttributeList placeMoveStat = new PlaceMoveAttributeList(timestamp - placeServiceRunInterval, timestamp, "yes", Long.toString(lastPlaceId),
				prevVisitDuration, placeFeature2Id, placeFeature2Freq, placeFeature3Id, placeFeature3Freq);

		// We treat capturing place moves as capturing positive examples for now so:
		placeMoveStat.writeToFile(rootDir,
				MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.PLACEMOVE, ""));

		kvBatch.add(new KeyValueEntity("ML_PLACE_FEATURE_1", place.getId() + ":" + timestamp));
		// Slot 2 holds the place just left with its visit length in minutes; those values are what
		// later calls read back as placeFeature2Freq.
		kvBatch.add(new KeyValueEntity("ML_PLACE_FEATURE_2", lastPlaceId + ":" + prevVisitDuration));
		// Uses the values read at the top, before this batch is applied, so the old slot 2 moves
		// into slot 3.
		kvBatch.add(new KeyValueEntity("ML_PLACE_FEATURE_3", placeFeature2Id + ":" + placeFeature2Freq));
		boolean wifiOn = deviceStatus.isWifiRadioOn();
		// Unlike the move example, this window starts at timestamp and spans the next service
		// interval, and it records whether the Wi-Fi radio is on.
		AttributeList placeStat = new PlaceAttributeList(timestamp, timestamp + placeServiceRunInterval, Long.toString(place.getId()), 0,
				Long.toString(lastPlaceId), prevVisitDuration, placeFeature2Id, placeFeature2Freq, wifiOn);
		placeStat.writeToFile(rootDir,
				MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.PLACE, ""));
	}

	@Override
	public void captureScreenFeatures(Intent intent, long timeNow) {
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			if (!MLUtils.isMLAllowedToRun()) {
				logger.d("FeatureCapturer: captureScreenFeatures not allowed to run.");
				return;
			}
			// The action comes from the "EXTRA_ACTION_SCREEN" extra, not from intent.getAction().
			// If getExtras() returns null, the NullPointerException is caught and logged below.
			// Actions other than screen on or off do nothing.
			String action = intent.getExtras().getString("EXTRA_ACTION_SCREEN");

			// Screen on stores the phone on feature stats; screen off writes them to file with a label.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				handleScreenOn(timeNow, db.getKeyValueDao());
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				handleScreenOff(timeNow, db.getKeyValueDao());
			}
		} catch (Exception e) {
			logger.e("FeatureCapturer: Error capturing screen features:", e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	@VisibleForTesting
	@Override
	public void handleScreenOn(long timeNow, KeyValueDao keyValueDao) throws PersistenceException {
		logger.d("FeatureCapturer::handleScreenOn");
		// Start and end are both timeNow; the end is set again at screen off by
		// writePhoneOnFeatures.
		final PhoneOnAttributeList featureAttrs = mlFeatureExtractor.capturePhoneonFeatureData(timeNow, timeNow);
		// On a null snapshot the stored value is left as it was.
		if (featureAttrs != null) {
			keyValueDao.setValue("ML_PHONEON_ATTRIBUTES", featureAttrs.toString());
		}
	}

	@VisibleForTesting
	@Override
	public void handleScreenOff(long timeNow, KeyValueDao keyValueDao) throws Exception {
		logger.d("FeatureCapturer::SCREEN OFF. Update apps in session.");
		// 1. First update current session.
		// 2. Then update stats for recent apps run in session (done lazily since don't know how long app was in foreground until screen turns off)
		MLFeatureCaptureImpl.AppUsage topApp = MLFeatureCaptureImpl.AppUsage.parse(keyValueDao.getStringValue("ML_APP_FOREGROUND1"));

		// Labelled with the last recorded foreground app; when that app's snapshot was already
		// written, writeAppFeatures only logs.
		writeAppFeatures(timeNow, keyValueDao, topApp.pkg);
		// Called after the app features. A PersistenceException from reading the stored phone-on
		// stat propagates, and resetSessionStats is then skipped.
		writePhoneOnFeatures(timeNow, keyValueDao);

		// Reset the app stats for start of new session, set valid foreground switches = 0 store last screen off time.
		resetSessionStats(timeNow, keyValueDao);
	}

	/**
	 * After this, the next valid foreground app reads a false validity flag, so
	 * shouldCaptureNewAppFeatureData starts a new snapshot even if it is the same app as before.
	 */
	private static void resetSessionStats(long currTime, KeyValueDao keyValueDao) throws PersistenceException {
		final ImmutableList.Builder<KeyValueEntity> kvBatch = ImmutableList.builder();
		kvBatch.add(new KeyValueEntity("ML_APP_NUM_VALID_FOREGROUND_SWITCHES", 0));
		kvBatch.add(new KeyValueEntity("ML_APP_IS_FOREGROUND_VALID", false));
		kvBatch.add(new KeyValueEntity("ML_SCREEN_LAST_OFF_TIME", currTime));
		keyValueDao.batchUpdate(kvBatch.build());
	}

	private void writeAppFeatures(long timeNow, KeyValueDao keyValueDao, String appPkgLabel) throws Exception {
		String stat = keyValueDao.getStringValue("ML_APP_ATTRIBUTES");
		// A blank stat means it was already written and cleared, which makes repeated calls for
		// the same snapshot harmless.
		if (stat != null && stat.length() > 0) {
		    // Write the old features stat for positive class (App):
			writeAppFeaturesToFile(timeNow, appPkgLabel, stat);
			// Write the most likely apps stat for positive class:
			writeAllAppFeaturesToFile(timeNow, appPkgLabel, stat);
			// Cleared even if a file write failed, because both helpers catch and log their own
			// exceptions.
			keyValueDao.setValue("ML_APP_ATTRIBUTES", "");
			
			// Asks only about MOST_LIKELY_APPS; the returned types are joined with ";" (for two
			// types, "A;B") and passed to the builder service as one string.
			Set<ClassifierConstants.PredictionType> toBuild = FrequentlyBuiltsModelsScheduler.getModelsToBuildOnEvent(
					context.getPackageManager(), keyValueDao, propertyManager, EnumSet.of(ClassifierConstants.PredictionType.MOST_LIKELY_APPS));
			
			if (!toBuild.isEmpty()) {
				final StringBuilder sb = new StringBuilder();		
				Joiner.on(";").appendTo(sb, toBuild);
				MLModelBuilderService.startService(context, sb.toString());
			}
		} else {
			logger.d("FeatureCapturer: Cannot write App features because stat is blank. (may have already been written)");
		}
	}

	private void writeAppFeaturesToFile(final long endTime, final String label, final String stat) {
		try {
			logger.d("FeatureCapturer: Write %s App features stat with updated timeNow:%s stat:%s", label, endTime, stat);
			final AppAttributeList featureAttrs = new AppAttributeList();
			// The stored snapshot is rebuilt from its comma-separated string; the end time and the
			// "yes" label are set afterwards, overriding what the snapshot held.
			featureAttrs.setAttributeValues(Arrays.asList(stat.split(",")));
			featureAttrs.setEndTime(endTime);
			featureAttrs.setClassLabel("yes");
			
			// The limit is stored as a string of milliseconds; a parse failure is caught below and
			// no file is written.
			long maxPredictAppEventDurationMillis = Long.parseLong(propertyManager.getStringProperty("PREDICT_MAX_APP_EVENT_DURATION"));
			
			if(eventTooLong(featureAttrs, maxPredictAppEventDurationMillis)){
				// Caps the event instead of dropping it. For example, start 1,000, end 10,000,000
				// and limit 3,600,000 give a new end of 3,601,000.
				featureAttrs.setEndTime(featureAttrs.getStartTime()+maxPredictAppEventDurationMillis);
			}
			// The package label is part of the file name, so each app gets its own
			// positive-samples file.
			featureAttrs.writeToFile(rootDir,
					MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.APP, label));
		} catch (Exception e) {
			logger.e("writeAppFeaturesToFile: error captureAppFeatures", e);
		}
	}

	private void writeAllAppFeaturesToFile(long endTime, String label, String stat) throws Exception {
		try {
			AllAppAttributeList allAppsFeatures = getAllAppsFeatures(endTime, label, stat);
			
			long maxPredictAppEventDurationMillis = Long.parseLong(propertyManager.getStringProperty("PREDICT_MAX_APP_EVENT_DURATION"));
			// The same duration cap as for a single app; all apps share one MOST_LIKELY_APPS file,
			// and the package is the class label.
			if(eventTooLong(allAppsFeatures, maxPredictAppEventDurationMillis)){
				allAppsFeatures.setEndTime(allAppsFeatures.getStartTime()+maxPredictAppEventDurationMillis);
			}
			allAppsFeatures.writeToFile(rootDir, MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.MOST_LIKELY_APPS, ""));
		} catch (Exception e) {
			logger.e("writeAllAppFeaturesToFile: error captureAppFeatures", e);
		}
	}

	public static AllAppAttributeList getAllAppsFeatures(long endTime, String label, String stat) {
		AllAppAttributeList featureAttrs = new AllAppAttributeList();
		// With a null stat, the list is returned with no values, end time or label set.
		if (stat != null) {
			featureAttrs.setAttributeValues(Arrays.asList(stat.split(",")));
			featureAttrs.setEndTime(endTime);
			featureAttrs.setClassLabel(label);
		}
		return featureAttrs;
	}

	private void writePhoneOnFeatures(long screenOffTimeNow, KeyValueDao keyValueDao) throws Exception {
		logger.d("FeatureCapturer: Write phone on features");
		String stat = keyValueDao.getStringValue("ML_PHONEON_ATTRIBUTES");

		try {
			if (stat != null && stat.length() > 0) {
				final PhoneOnAttributeList featureAttrs = new PhoneOnAttributeList();
				featureAttrs.setAttributeValues(Arrays.asList(stat.split(",")));
				featureAttrs.setEndTime(screenOffTimeNow);
				featureAttrs.setClassLabel("yes");

				// Uses the screen-event limit, not the app-event one.
				long maxPredictAppEventDurationMillis = Long.parseLong(propertyManager.getStringProperty("PREDICT_MAX_SCREEN_EVENT_DURATION"));
				if(eventTooLong(featureAttrs, maxPredictAppEventDurationMillis)){
					featureAttrs.setEndTime(featureAttrs.getStartTime()+maxPredictAppEventDurationMillis);
				
				}
				featureAttrs.writeToFile(rootDir,
						MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.PHONEON, ""));
				// Cleared only after writeToFile returns; if the write throws, the stat stays
				// stored and the next screen off tries again.
				keyValueDao.setValue("ML_PHONEON_ATTRIBUTES", "");
			} else {
				logger.d("FeatureCapturer: Cannot write PhoneOn features because stat is blank. (may have already been written)");
			}
		} catch (Exception e) {
			logger.e("FeatureCapturer:writePhoneOnFeatures: error captureAppFeatures", e);
		}
	}

  private static boolean eventTooLong(final AttributeList attrList, final long maxPredictAppEventDurationMillis){
    // Absolute span, so an end before the start also counts. The test is ≥, and at exactly the
    // limit the callers' cap sets the same end again.
    long appDuration = Math.abs(attrList.getEndTime() - attrList.getStartTime());
    if (appDuration >= maxPredictAppEventDurationMillis) {
      logger.d("FeatureCapturer:writeFeaturesToFile: skipping long event");
      return true;
    }
    
    return false;
  }
}
