/*
 * Captures periodic machine-learning feature samples from device state and stored key-value
 * records, and appends them to sample files for the place, battery-charge and battery-drain
 * predictors, plus a merged all-cases file. captureFeatureSample drives a run: when the APP_ON
 * property is set, it may first switch on ML predictions once the learning period is over. It then
 * calls the per-kind capture methods over a window that runs from now to now plus the run
 * interval, merges the phone-on, app and place lists, and writes each sample. Each capture method
 * takes the shared database from ConsiaDatabaseFactory, releases it in a finally block, and logs
 * its own exceptions before returning null. The battery methods also persist state between runs:
 * the last charge time and percent, and a pending drain vector that the next run completes and
 * returns. Stored times are epoch milliseconds, and the methods turn them into whole minutes.
 */
package com.solmero.consia.client.capture;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Doubles;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.NetworkUtils;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.learning.LearningModeAuthority;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.attribute.lists.AllAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryChargeAttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryDrainAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PhoneOnAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @see MLFeatureCapture
 */
public class MLFeatureCaptureImpl implements MLFeatureCapture {

    /**
     * One logger shared by all instances and by the static helpers, which have no instance to
     * reach.
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Queried afresh on every call, so each capture sees the place that is current at that moment;
     * its id serves both as a feature and as the place sample's class label.
     */
    private final Supplier<Place> currentPlaceSupplier;
    private final Context context;
    private final DeviceStatus deviceStatus;
    /**
     * Resolved with get() only when the learning period has passed, so the authority is never
     * built on ordinary capture runs.
     */
    private final Provider<LearningModeAuthority> learningModeAuthorityProvider;

    /**
     * Guice supplies all collaborators; the constructor only stores them and does no work.
     */
    @Inject
    public MLFeatureCaptureImpl(Supplier<Place> currentPlaceSupplier,
                                Context context, DeviceStatus deviceStatus,
                                Provider<LearningModeAuthority> learningModeAuthorityProvider) {
        this.currentPlaceSupplier = currentPlaceSupplier;
        this.context = context;
        this.deviceStatus = deviceStatus;
        this.learningModeAuthorityProvider = learningModeAuthorityProvider;
    }

    /**
     * Returns true only when APP_ON is set and every write completes; it returns false when the
     * app is off or when anything throws. A capture method that failed returns null, so the
     * setClassLabel call on a null app list throws and the whole sample is abandoned as false.
     */
    @Override
    public boolean captureFeatureSample() {
        boolean successfulCapture = false;
        ConsiaDatabase db = null;
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            final PropertyInterface propertyDao = db.getPropertyDao();
            // When the app is switched off, nothing is captured and the method returns false after
            // releasing the database.
            if (propertyDao.getBooleanValue("APP_ON")) {
                long currentTime = System.currentTimeMillis();
                // Runs before capture, so the learning-mode and prediction flags can change on the
                // same run that first finds the learning period over.
                enableMLPredictionsIfAppropriate(currentTime, propertyDao);

                // The interval is stored in milliseconds; the drain capture divides the same
                // property by 60,000 to get minutes.
                long feature_capture_run_length_millis = propertyDao.getLongValue("FEATURE_CAPTURE_SERVICE_RUN_INTERVAL");
                // Example: with currentTime 1,000,000 and an interval of 900,000 ms, endTime is
                // 1,900,000, and every sample from this run covers that span.
                final long endTime = currentTime + feature_capture_run_length_millis;
                final KeyValueInterface keyValueDao = db.getKeyValueDao();
                // Read once and used later as the class label for the place sample.
                String currentPlaceId = getCurrentPlaceIdString(keyValueDao);

                // app features
                AppAttributeList appAttrList = captureAppFeatureData(currentTime, endTime);
                // The app list is built with the label "yes", and this line relabels it "no"
                // before it is merged.
                appAttrList.setClassLabel("no");

                // place features
                PlaceAttributeList placeAttrList = capturePlaceFeatureData(currentTime, endTime);

                // phone-on features
                PhoneOnAttributeList po = capturePhoneonFeatureData(currentTime, endTime);

                // The lists go to mergeAttributeLists in this order: phone-on, then app, then
                // place.
                List<AttributeList> phoneOnAndAppAttributeLists = new ArrayList<AttributeList>();
                phoneOnAndAppAttributeLists.add(po);
                phoneOnAndAppAttributeLists.add(appAttrList);
                phoneOnAndAppAttributeLists.add(placeAttrList);



                AllAttributeList allAttrClass = new AllAttributeList();
                allAttrClass.mergeAttributeLists(phoneOnAndAppAttributeLists);
                // The merged sample is labelled "no" after the merge, whatever labels the parts
                // carried.
                allAttrClass.setClassLabel("no");
                // The same root directory is used for the all-cases file and for every
                // positive-samples file written below.
                File rootDir = MLPredictUtils.getRootDir();

                // write the merged feature sample to the all cases samples file
                allAttrClass.writeToFile(rootDir, MLFeatureUtils.getAllCasesSamplesFilename());

                // write the place data to file
                placeAttrList.setClassLabel(currentPlaceId);

                // With its class label set to the current place id, each place sample records
                // which place the user was in during this window.
                placeAttrList.writeToFile(rootDir, MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.PLACE, ""));

                // write battery charge features
                BatteryChargeAttributeList batchargeVec = captureBatteryChargeFeatureData(currentTime, endTime);
                // Null after a failed charge capture; the sample is skipped and the run can still
                // succeed.
                if (batchargeVec != null) {
                    batchargeVec.writeToFile(rootDir, MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.BATTERYCHARGE, ""));
                }

                // write battery drain features
                BatteryDrainAttributeList batdrainVec = captureBatteryDrainFeatureData(currentTime, endTime);
                // Null on most runs: while charging, when no valid earlier vector exists, or when
                // the battery is not draining. Only a completed vector from the previous run
                // reaches the file.
                if (batdrainVec != null) {
                    batdrainVec.writeToFile(rootDir, MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.BATTERYDRAIN, ""));
                }
                // Reached only when no statement above threw.
                successfulCapture = true;
            }
        } catch (Exception e) {
            logger.e("MLFeatureCapture: captureFeatureData: Error capturing features.", e);
        } finally {
            // Runs on every path, including when APP_ON is false, so the database taken at the top
            // is always handed back.
            ConsiaDatabaseFactory.getInstance().release();
        }
        return successfulCapture;
    }

    /**
     * Builds the app sample from the two most recent foreground apps, each stored as
     * "pkg:start:end", with the minutes since each ended and the same device context the phone-on
     * sample uses. activityDataTimestamp and endTime only set the sample's window; minute deltas
     * are measured from the clock read below.
     */
    @Override
    public AppAttributeList captureAppFeatureData(long activityDataTimestamp, long endTime) {
        AppAttributeList appFeatures = null;
        ConsiaDatabase db = null;
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            long currentTime = System.currentTimeMillis();
            KeyValueInterface keyValueDao = db.getKeyValueDao();
            // A missing key parses to an empty package ending now, so that app's minutes-since
            // feature comes out as 0.
            AppUsage ml_app_foreground_1 = AppUsage.parse(keyValueDao.getStringValue("ML_APP_FOREGROUND1"));
            int numValidForegroundSwitches = keyValueDao.getIntValue("ML_APP_NUM_VALID_FOREGROUND_SWITCHES");
            AppUsage ml_app_foreground_2 = AppUsage.parse(keyValueDao.getStringValue("ML_APP_FOREGROUND2"));
            long lastScreenOffTime = keyValueDao.getLongValue("ML_SCREEN_LAST_OFF_TIME");
            logger.d("MLFeatureCapture: Capturing App Features:");

            boolean onWifi = deviceStatus.isWifiConnected();
            String currentPlaceId = getCurrentPlaceIdString(keyValueDao);
            int minsInCurrentPlace = getMinsInCurrentPlace(currentTime, keyValueDao);
            // The place id text is parsed back to a long to look up wifi availability for that
            // place; a lookup failure ends the method with null.
            boolean wifiAvailable = db.getPlaceDao().isWifiAvailable(Long.parseLong(currentPlaceId));
            int batteryChargeAmount = deviceStatus.getBatteryStats().getPercentageLevel();
            boolean batteryIsCharging = isPhoneCharging();
            // Milliseconds become minutes, and the int cast truncates: an app that ended 150,000
            // ms ago gives 150 s, 2.5 minutes, stored as 2.
            int minsSinceAppInForeground = (int) (((currentTime-ml_app_foreground_1.endTime)/1000.0)/60.0);
            int minsSinceAppInForeground2 = (int) (((currentTime-ml_app_foreground_2.endTime)/1000.0)/60.0);
            int numDifferentPlacesInPrior5Mins = getNumGridsInPrior5Mins();
            String networkType = NetworkUtils.getNetworkType(logger, context);
            String bluetoothDeviceName = keyValueDao.getStringValue("ML_BLUETOOTH_DEVICE_NAME");
            String ringerMode = getRingerMode(context);
            boolean headsetPluggedIn = headsetConnected(context);
            // The same computation as getMinsSincePhoneLastUsed, done inline on the screen-off
            // time read above.
            int minsSincePhoneLastUsed = (int) (((currentTime-lastScreenOffTime)/1000.0)/60.0);

            appFeatures = new AppAttributeList(activityDataTimestamp, endTime, "yes", currentPlaceId,
                    wifiAvailable, onWifi, minsInCurrentPlace, numDifferentPlacesInPrior5Mins, batteryChargeAmount,
                    batteryIsCharging, minsSincePhoneLastUsed, networkType, bluetoothDeviceName, headsetPluggedIn, ringerMode,
                    ml_app_foreground_1.pkg, minsSinceAppInForeground, ml_app_foreground_2.pkg, minsSinceAppInForeground2, numValidForegroundSwitches);
        } catch (Exception e) {
            // On any failure the method logs and returns null, which the caller must be ready to
            // receive.
            logger.e("MLFeatureCapture: captureAppFeatureData: Error capturing app features. " + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        return appFeatures;

    }

    /**
     * Builds the phone-on sample, labelled "yes", from the most recent foreground app and device
     * context: wifi, battery, network, bluetooth, headset, ringer, and how long the user has been
     * at the current place and away from the screen.
     */
    @Override
    public PhoneOnAttributeList capturePhoneonFeatureData(long activityDataTimestamp, long endTime) {
        PhoneOnAttributeList phoneOnAttributeList = null;

        ConsiaDatabase db = null;
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            long currentTime = System.currentTimeMillis();
            KeyValueInterface keyValueDao = db.getKeyValueDao();
            // Only the most recent app (ML_APP_FOREGROUND1) feeds this sample; the app sample also
            // uses the second one.
            AppUsage last_app_foreground = getLastAppUsageInfo(keyValueDao);
            logger.d("MLFeatureCapture: Capturing PhoneOn Features:");
            final String classLabel = "yes";
            // The supplier is called here and again on the next line, once for the id text and
            // once for the wifi lookup.
            String currentPlaceId = String.valueOf(getCurrentPlaceId());
            boolean wifiAvailable = db.getPlaceDao().isWifiAvailable(getCurrentPlaceId());
            boolean onWifi = deviceStatus.isWifiConnected();
            int minsInCurrentPlace = getMinsInCurrentPlace(currentTime, keyValueDao);
            int batteryChargeAmount = deviceStatus.getBatteryStats().getPercentageLevel();
            boolean batteryIsCharging = isPhoneCharging();
            int minsSinceAppInForeground = (int) (((currentTime-last_app_foreground.endTime)/1000.0)/60.0);
            int minsSincePhoneLastUsed = getMinsSincePhoneLastUsed(currentTime, keyValueDao);
            int numDifferentPlacesInPrior5Mins = getNumGridsInPrior5Mins();
            String networkType = NetworkUtils.getNetworkType(logger, context);
            String bluetoothDeviceName = keyValueDao.getStringValue("ML_BLUETOOTH_DEVICE_NAME");
            boolean headsetPluggedIn = headsetConnected(context);
            String ringerMode = getRingerMode(context);

            // Times from the clock give the minute features, while the two arguments given by the
            // caller set the sample window.
            phoneOnAttributeList = new PhoneOnAttributeList(activityDataTimestamp, endTime,

                    classLabel, currentPlaceId, wifiAvailable, onWifi, minsInCurrentPlace, numDifferentPlacesInPrior5Mins,

                    batteryChargeAmount,

                    batteryIsCharging, minsSincePhoneLastUsed, networkType, bluetoothDeviceName,

                    headsetPluggedIn, ringerMode, last_app_foreground.pkg, minsSinceAppInForeground);
        } catch (Exception e) {
            logger.e("MLFeatureCapture: capturePhoneonFeatureData: Error capturing features. " + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        return phoneOnAttributeList;
    }

    /**
     * Whole minutes since the screen last went off, truncated toward zero. For example, 179,000 ms
     * is 2.98 minutes, which gives 2.
     */
    private static int getMinsSincePhoneLastUsed(long currentTime, KeyValueInterface kvi) throws PersistenceException {
        long lastScreenOffTime = kvi.getLongValue("ML_SCREEN_LAST_OFF_TIME");
        return (int) (((currentTime - lastScreenOffTime) / 1000.0) / 60.0);
    }

    /**
     * Only the part after the first colon of the stored value is used, as epoch milliseconds.
     * Example: "x:600000" with currentTime 900,000 gives 300,000 ms, which is 5 minutes. A null
     * value, a value with no colon or a non-numeric part throws, and the calling capture method
     * then returns null.
     */
    private static int getMinsInCurrentPlace(long currentTime, KeyValueInterface kvi) throws PersistenceException {
        String curPlaceVisitStartTimeVal = kvi.getStringValue("CURRENT_PLACE_VISIT_START_TIME");

        long currentPlaceVisitStartTime = Long.parseLong(curPlaceVisitStartTimeVal.split(":")[1]);
        return (int) (((currentTime - currentPlaceVisitStartTime) / 1000.0) / 60.0);
    }

    /**
     * Formats the current place id from the supplier as decimal text.
     */
    private String getCurrentPlaceIdString(KeyValueInterface kvi) {
        final long placeId = getCurrentPlaceId();
        return Long.toString(placeId);
    }

    /**
     * Each call queries the supplier again, so two calls can see different places if the place
     * changes between them.
     */
    private long getCurrentPlaceId() {
        return currentPlaceSupplier.get().getId();
    }

    /**
     * Parses the most recent foreground app record; a missing record gives an empty package that
     * ended now.
     */
    private static AppUsage getLastAppUsageInfo(KeyValueInterface kvi) throws PersistenceException {
        String ml_app_foreground_1 = kvi.getStringValue("ML_APP_FOREGROUND1");

        return AppUsage.parse(ml_app_foreground_1);
    }

    /**
     * Any nonzero plug state counts as charging. The -1 returned when no battery broadcast is
     * available is also nonzero, so that case reports charging too.
     */
    @Override
    public boolean isPhoneCharging() {
        int pluggedState = getBatteryChargeType();
        return pluggedState != 0;
    }

    /**
     * Passing a null receiver returns Android's current sticky ACTION_BATTERY_CHANGED intent
     * without registering anything. EXTRA_PLUGGED is 0 on battery and a plug-type constant when
     * plugged in.
     */
    @Override
    public int getBatteryChargeType() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        // Stays -1 when there is no sticky battery intent or it lacks the plugged extra.
        int pluggedState = -1;
        if (batteryStatus != null) {
            pluggedState = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        return pluggedState;
    }

    /**
     * Builds the place sample from the current place, the minutes spent there, the two stored
     * visits ML_PLACE_FEATURE_2 and ML_PLACE_FEATURE_3 (each "placeId:minutes"), and whether the
     * wifi radio is on. It sets no class label; captureFeatureSample sets it to the place id.
     */
    @Override
    public PlaceAttributeList capturePlaceFeatureData(long activityDataTimestamp, long endTime) {
        ConsiaDatabase db = null;
        PlaceAttributeList placeFeaturesVector = null;
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            logger.d("MLFeatureCapture: Capturing Place Features:");

            // get the current place id and compute how long this place has been your current place
            KeyValueDao keyvalueDao = db.getKeyValueDao();
            final String currentPlaceId = getCurrentPlaceIdString(keyvalueDao);
            // Measured up to activityDataTimestamp rather than the clock, so the value matches the
            // start of the sample window.
            int minutesSinceAtPlace = getMinsInCurrentPlace(activityDataTimestamp, keyvalueDao);

            // get next 2 places and duration
            String ml_place_feature_2 = db.getKeyValueDao().getStringValue("ML_PLACE_FEATURE_2");

            // A missing visit parses to an empty place id with 0 minutes, so absent history does
            // not fail the capture.
            VisitInfo visitInfo2 = VisitInfo.parse(ml_place_feature_2);

            String ml_place_feature_3 = db.getKeyValueDao().getStringValue("ML_PLACE_FEATURE_3");

            VisitInfo visitInfo3 = VisitInfo.parse(ml_place_feature_3);

            // This reads whether the radio is on; the app and phone-on samples instead use whether
            // wifi is connected.
            boolean hasWifi = deviceStatus.isWifiRadioOn();

            placeFeaturesVector = new PlaceAttributeList(activityDataTimestamp, endTime,
                    currentPlaceId, minutesSinceAtPlace, visitInfo2.placeId,
                    visitInfo2.minsSpentInPlace, visitInfo3.placeId, visitInfo3.minsSpentInPlace, hasWifi);


        } catch (Exception e) {
            logger.e("MLFeatureCapture: capturePlaceFeatureData: Error capturing place features. " + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        return placeFeaturesVector;
    }

    /**
     * Builds a place-move sample labelled "yes" from the same current-place and visit data as
     * capturePlaceFeatureData, but without the wifi feature.
     */
    @Override
    public PlaceMoveAttributeList capturePlaceMoveFeatureData(long activityDataTimestamp, long endTime) {
        ConsiaDatabase db = null;
        PlaceMoveAttributeList placeMoveFeaturesVector = null;
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            logger.d("MLFeatureCapture: Capturing Place Move Features:");
            final String class_label = "yes";
            KeyValueDao keyvalueDao = db.getKeyValueDao();
            final String currentPlaceId = getCurrentPlaceIdString(keyvalueDao);

            // Like the place sample, this measures minutes up to activityDataTimestamp.
            int minutesSinceAtPlace = getMinsInCurrentPlace(activityDataTimestamp, keyvalueDao);

            // get next 2 places and duration
            String ml_place_feature_2 = db.getKeyValueDao().getStringValue("ML_PLACE_FEATURE_2");

            // A null stored visit falls back to an empty id with 0 minutes.
            VisitInfo visitInfo2 = VisitInfo.parse(ml_place_feature_2);

            String ml_place_feature_3 = db.getKeyValueDao().getStringValue("ML_PLACE_FEATURE_3");

            VisitInfo visitInfo3 = VisitInfo.parse(ml_place_feature_3);


            placeMoveFeaturesVector = new PlaceMoveAttributeList(activityDataTimestamp, endTime, class_label,
                    currentPlaceId, minutesSinceAtPlace, visitInfo2.placeId, visitInfo2.minsSpentInPlace, visitInfo3.placeId, visitInfo3.minsSpentInPlace);

        } catch (Exception e) {
            logger.e("MLFeatureCapture: capturePlaceMoveFeatureData: Error capturing place move features. " + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        return placeMoveFeaturesVector;
    }

    /**
     * Labels the sample "yes" while charging and records the charge time and percent for the drain
     * capture to use as a baseline. When not charging it labels "no" and computes the minutes
     * since the last recorded charge. Key-value writes are gathered in a builder and flushed
     * together at the end.
     */
    @Override
    public BatteryChargeAttributeList captureBatteryChargeFeatureData(long activityDataTimestamp, long endTime) {
        ConsiaDatabase db = null;
        BatteryChargeAttributeList batteryChargeFeaturesVector = null;

        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            ImmutableList.Builder<KeyValueEntity> builder = ImmutableList.builder();
            logger.d("MLFeatureCapture: Capturing Battery Charge Features:");

            // get initial battery state
            int batteryPercent = deviceStatus.getBatteryStats().getPercentageLevel();
            boolean isCharging = isPhoneCharging();

            final String currentPlaceId = getCurrentPlaceIdString(db.getKeyValueDao());
            long timeWhenLastCharged;
            String classLabel;
            long lastBatteryChargedTime;
            long currentTime = System.currentTimeMillis();
            int elapsedTimeSinceLastCharge = 0;
            // While charging, elapsedTimeSinceLastCharge stays 0 because the charge is happening
            // now.
            if (isCharging == true) { // label is "yes"
                classLabel = "yes";
                timeWhenLastCharged = currentTime;
                // captureBatteryDrainFeatureData later reads these two entries to measure the
                // average drain since the charge.
                builder.add(new KeyValueEntity("ML_LAST_BATTERY_CHARGE_TIME", timeWhenLastCharged));
                // capture the % battery charge state while the phone is plugged in
                builder.add(new KeyValueEntity("ML_BATTERY_PERCENT_AT_LAST_CHARGE", batteryPercent));
            } else { // label is "no"
                classLabel = "no";
                lastBatteryChargedTime = db.getKeyValueDao().getLongValue("ML_LAST_BATTERY_CHARGE_TIME");
                // -1 means no charge has been recorded, and gives 0. Otherwise, for example, a
                // last charge at 1,000,000 with now 4,600,000 gives 3,600,000 / 60,000 = 60
                // minutes.
                elapsedTimeSinceLastCharge = lastBatteryChargedTime == -1 ? 0 : (int) ((currentTime - lastBatteryChargedTime) / (1000 * 60));
            }


            // get charging type
            int chargingType = getBatteryChargeType();

            // The sample window comes from the caller, while the label and elapsed time come from
            // the clock read above.
            batteryChargeFeaturesVector = new BatteryChargeAttributeList(activityDataTimestamp, endTime,
                    classLabel, currentPlaceId, batteryPercent,
                    elapsedTimeSinceLastCharge, Integer.toString(chargingType));
            // flush all changes to db at once
            db.getKeyValueDao().batchUpdate(builder.build());
        } catch (Exception e) {
            logger.e("MLFeatureCapture: capturePlaceMoveFeatureData: Error capturing battery charge features. " + e.getMessage(), e);
            // The vector may already exist when the flush fails, so it is cleared to keep a run
            // whose state was not stored from returning a sample.
            batteryChargeFeaturesVector = null;
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        return batteryChargeFeaturesVector;
    }

    /**
     * Completes the drain vector the previous run stored, labelling it with the percent lost since
     * then, and returns it. It then stores a new pending vector for the next run to complete. A
     * rise in charge is treated as a recharge, and charging, stale or mismatched vectors give
     * null.
     */
    @Override
    public BatteryDrainAttributeList captureBatteryDrainFeatureData(long activityDataTimestamp, long endTime) {
        BatteryDrainAttributeList batteryDrainFeaturesVector = null;
        // Do not capture battery drain rates if the phone is plugged in
        boolean isCharging = isPhoneCharging();
        ConsiaDatabase db = null;

        try {
            // The charging state is read before the database, so the branch below is settled
            // before any stored value is examined.
            db = ConsiaDatabaseFactory.getInstance().getDb();
            ImmutableList.Builder<KeyValueEntity> builder = ImmutableList.builder();

            if (!isCharging) {
                logger.d("MLFeatureCapture: Capturing Battery Drain Features:");
                double drainRatePerMinute = 0;
                double previousBatteryPercent = 0;

                // The interval property is in milliseconds and integer division truncates it to
                // minutes: 900,000 gives 15, and 90,000 gives 1.
                int featureCaptureRunIntervalMins = db.getPropertyDao().getIntValue("FEATURE_CAPTURE_SERVICE_RUN_INTERVAL") / (1000 * 60);

                int currentBatteryPercent = deviceStatus.getBatteryStats().getPercentageLevel();
                long currentTime = System.currentTimeMillis();

                // recorded last battery charge values
                long timeWhenLastCharged;
                double batteryChargePercentLast;
                String prevBatteryDrainFeaturesVector = db.getPropertyDao().getStringValue("PREDICT_ML_BATTERY_DRAIN_FEATURES");
                boolean prevBatteryDrainFeaturesVectorValid = db.getPropertyDao().getBooleanValue("PREDICT_ML_BATTERY_DRAIN_FEATURES_VALID");
                // The stored vector is used only if it is non-null, non-empty and still flagged
                // valid by the previous run.
                if (prevBatteryDrainFeaturesVector != null && prevBatteryDrainFeaturesVectorValid &&
						prevBatteryDrainFeaturesVector.length() > 0) {
                    batteryDrainFeaturesVector = new BatteryDrainAttributeList();
                    String[] attributes = prevBatteryDrainFeaturesVector.split(",");
                    // The comma-separated stored text must have exactly as many fields as the
                    // attribute list defines. Otherwise the stored vector is cleared and marked
                    // invalid so it is not parsed again.
                    if (attributes.length != batteryDrainFeaturesVector.getAttributeList().size()) {
                        // The battery drain features stored in the property is invalid since the attributes size does not
                        // match. We invalidate the attributes here and reset the property to ignore future updates
                        batteryDrainFeaturesVector = null;
                        db.getPropertyDao().setUserValue("PREDICT_ML_BATTERY_DRAIN_FEATURES", "");
                        db.getPropertyDao().setUserValue("PREDICT_ML_BATTERY_DRAIN_FEATURES_VALID", String.valueOf(false));
                    } else {
                        // This restores the previous run's values, and its end time is then moved
                        // to this run's timestamp.
                        batteryDrainFeaturesVector.setAttributeValues(Arrays.asList(attributes));
                        batteryDrainFeaturesVector.setEndTime(activityDataTimestamp);
                        // The percent at the previous run minus the percent now is the drop over
                        // one run. For example, 80 then 78 gives 2.
                        previousBatteryPercent = batteryDrainFeaturesVector.getBatteryPercent();
                        drainRatePerMinute = previousBatteryPercent - currentBatteryPercent;
                        // Minutes since the stored vector's start. A start 1,080,000 ms before
                        // activityDataTimestamp gives 18, which is within 15 + 5 for a 15-minute
                        // interval, so the vector is kept.
                        long timedelta = (activityDataTimestamp - batteryDrainFeaturesVector.getStartTime()) / (1000 * 60);
                        // A gap longer than the interval plus 5 minutes means a run was missed, so
                        // the old vector is discarded rather than labelled with a drop over an
                        // unknown span.
                        if (timedelta > featureCaptureRunIntervalMins + 5) {
                            batteryDrainFeaturesVector = null;
                            drainRatePerMinute = 0;
                            previousBatteryPercent = currentBatteryPercent;
                        }
                        // A zero or positive drop becomes the class label, for example "2.0". A
                        // negative drop is handled next.
                        if (drainRatePerMinute >= 0 && batteryDrainFeaturesVector != null) {
                            batteryDrainFeaturesVector.setClassLabel(Double.toString(drainRatePerMinute));
                        }
                    }
                }

                // A negative drop means the percent rose since the last run. For example, 78 then
                // 80 gives -2, which is treated as a recharge that the charge capture did not see.
                if (drainRatePerMinute < 0) {
                    // The recharge is placed one interval ago, for example now minus 900,000 ms
                    // for 15 minutes, and the current percent becomes the new baseline.
                    timeWhenLastCharged = currentTime - 1000 * 60 * featureCaptureRunIntervalMins;
                    builder.add(new KeyValueEntity("ML_LAST_BATTERY_CHARGE_TIME", timeWhenLastCharged));
                    builder.add(new KeyValueEntity("ML_BATTERY_PERCENT_AT_LAST_CHARGE", currentBatteryPercent));
                    drainRatePerMinute = 0;
                    batteryDrainFeaturesVector = null;
                }

                // compute avg battery drain rate based on last recorded battery charge percent and elapsed time
                final String currentPlaceId = getCurrentPlaceIdString(db.getKeyValueDao());
                int elapsedTimeSinceLastCharge = 0;
                // These values come from the database. The builder entries added above are not
                // flushed until the end, so this run still sees the baseline stored before it.
                timeWhenLastCharged = db.getKeyValueDao().getLongValue("ML_LAST_BATTERY_CHARGE_TIME");
                elapsedTimeSinceLastCharge = timeWhenLastCharged == -1 ? 0 : (int) (((currentTime - timeWhenLastCharged) / 1000) / 60);
                batteryChargePercentLast = db.getKeyValueDao().getDoubleValue("ML_BATTERY_PERCENT_AT_LAST_CHARGE");

                // An unrecorded percent (-1) is taken as 100. A negative result means the battery
                // is draining, for example (70 - 100) / 120 = -0.25 percent per minute.
                double avgBatteryDrainRate = calcBatteryDischargeRate(batteryChargePercentLast == -1 ? 100 : batteryChargePercentLast, elapsedTimeSinceLastCharge, currentBatteryPercent);
                // A zero or positive rate, including the 0 returned for zero elapsed minutes, is
                // replaced by the stored average drain rate.
                if (avgBatteryDrainRate >= 0) { // If not draining, use the stored average drain rate
                    avgBatteryDrainRate = db.getKeyValueDao().getDoubleValue("PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE");
                }

                // Only capture if the elapsed minutes is greater than 0 and the battery is draining
                if (elapsedTimeSinceLastCharge > 0 && avgBatteryDrainRate <= 0) {
                    // expected battery drain within the next feature run
                    double expectedDrain = Math.round(-featureCaptureRunIntervalMins * avgBatteryDrainRate);
                    // The expected drain over the next run is the rate times the interval,
                    // rounded: 15 × 0.25 = 3.75, which rounds to 4. The label "0.0" is replaced by
                    // the observed drop when the next run completes this vector.
                    BatteryDrainAttributeList nextBatteryDrainFeaturesVector = new BatteryDrainAttributeList(activityDataTimestamp, endTime, "0.0",
                            currentPlaceId, currentBatteryPercent, (int) drainRatePerMinute, expectedDrain, avgBatteryDrainRate, elapsedTimeSinceLastCharge);
					// The next run splits this text on commas and checks the field count before
					// restoring it.
					db.getPropertyDao().setUserValue("PREDICT_ML_BATTERY_DRAIN_FEATURES", nextBatteryDrainFeaturesVector.toString());
                    db.getPropertyDao().setUserValue("PREDICT_ML_BATTERY_DRAIN_FEATURES_VALID", String.valueOf(true));
                } else {
                    // Marking the stored vector invalid keeps the next run from completing it, so
                    // no drain sample follows a run that was not draining.
                    db.getPropertyDao().setUserValue("PREDICT_ML_BATTERY_DRAIN_FEATURES_VALID", String.valueOf(false));
                    batteryDrainFeaturesVector = null;
                }

                // flush all changes to db at once
                db.getKeyValueDao().batchUpdate(builder.build());
            } else {
				// While charging, the pending vector is invalidated so that no drop is measured
				// across the charge.
				db.getPropertyDao().setUserValue("PREDICT_ML_BATTERY_DRAIN_FEATURES_VALID", String.valueOf(false));
                batteryDrainFeaturesVector = null;
            }
        } catch (Exception e) {
            logger.e("MLFeatureCapture: capturePlaceMoveFeatureData: Error capturing battery drain features. " + e.getMessage(), e);
            // Any failure also discards a vector restored earlier in this call.
            batteryDrainFeaturesVector = null;
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        return batteryDrainFeaturesVector;
    }

    /**
     * The rate is the change in percent divided by the elapsed minutes, and is negative while
     * draining. For example, 100 to 70 over 120 minutes gives -0.25. Zero minutes gives infinity
     * or NaN, which is returned as 0.
     */
    private static double calcBatteryDischargeRate(double batteryLastCharged, int timeSinceLastCharge, double curBatteryPercent) {
        double drainRatePerMinute = (curBatteryPercent - batteryLastCharged) / (double) timeSinceLastCharge;
        // Handle divide by zero by returning 0
        if (!Doubles.isFinite(drainRatePerMinute)) {
            return 0;
        }
        return drainRatePerMinute;
    }

    /**
     * The AudioManager ringer-mode constant (normal, vibrate or silent) is returned as text.
     */
    private static String getRingerMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return Integer.toString(am.getRingerMode());
    }

    /**
     * True only for a wired headset, as reported by AudioManager.
     */
    private static boolean headsetConnected(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isWiredHeadsetOn();
    }

    /**
     * Returns 1 if there is at most one grid location entry, 2 if the second entry is from the last 5 mins and
     * 3 if the third entry is also from the last 5 mins.
     *
     * @return number of recent grid locations, from 1 to 3
     */
    private static int getNumGridsInPrior5Mins() {
        // Entries are stored as "x:millis", and only the part after the colon is used.
        ConsiaDatabase db = null;
        try {
            db = ConsiaDatabaseFactory.getInstance().getDb();
            // The current grid always counts as one, so the result is never below 1.
            int numPlacesInLast5Mins = 1;
            String firstPlaceEntry = db.getKeyValueDao().getStringValue("ML_GRID_FEATURE_1");
            long currentTime = System.currentTimeMillis();
            // Without a first entry there is no history, so only the current grid counts.
            if (null == firstPlaceEntry || firstPlaceEntry.equals("")) {
                return numPlacesInLast5Mins;
            }
            firstPlaceEntry.split(":");

            String secondPlaceEntry = db.getKeyValueDao().getStringValue("ML_GRID_FEATURE_2");
            if (secondPlaceEntry == null || secondPlaceEntry.equals("")) {
                return numPlacesInLast5Mins;
            } else {
                // The third entry is checked only when the second falls within 5 minutes.
                long secondGridDate = Long.parseLong(secondPlaceEntry.split(":")[1]);
                int minutesSinceAtSecondGrid = (int) (((currentTime - secondGridDate) / 1000.0) / 60.0);
                // Exactly 5 minutes still counts. For example, an entry 240,000 ms old is 4
                // minutes, which gives 2.
                if (minutesSinceAtSecondGrid > 5) {
                    return numPlacesInLast5Mins;
                } else {
                    numPlacesInLast5Mins = 2;
                }
            }

            String thirdPlaceEntry = db.getKeyValueDao().getStringValue("ML_GRID_FEATURE_3");

            if (thirdPlaceEntry == null || thirdPlaceEntry.equals("")) {
                return numPlacesInLast5Mins;
            } else {
                long thirdGridDate = Long.parseLong(thirdPlaceEntry.split(":")[1]);
                int minutesSinceAtThirdGrid = (int) (((currentTime - thirdGridDate) / 1000.0) / 60.0);
                if (minutesSinceAtThirdGrid > 5) {
                    return numPlacesInLast5Mins;
                } else {
                    numPlacesInLast5Mins = 3;
                }
            }
            return numPlacesInLast5Mins;
        } catch (Exception e) {
            logger.e("MLFeatureCapture: exception reading last location stats. " + e.getMessage(), e);
        } finally {
            // This releases the database instance directly, on every path, including early
            // returns.
            if (db != null) {
                db.release();
            }
        }
        // Reached only after an exception, which is treated as a single grid.
        return 1;
    }

    /**
     * Once BATTERY_LEARNING_MODE_COMPLETE is true, this does nothing. On the first run it records
     * the start time; on later runs it checks whether the initial learning period has passed and,
     * if so, tries to enable predictions. It is package-private so tests can call it.
     */
    @VisibleForTesting void enableMLPredictionsIfAppropriate(long currentTime, PropertyInterface propertyDao) throws PersistenceException {
        // also perform checks to see if it is time to build the models and enable battery predictions
        boolean batteryLearningModeComplete = propertyDao.getBooleanValue("BATTERY_LEARNING_MODE_COMPLETE");
        if (!batteryLearningModeComplete) {
            // check if we've finished the initial learning period
            boolean isFirstRun = MLUtils.isMLFirstRun(propertyDao);

            if (isFirstRun) {
                logger.d("MLFeatureCaptureImpl: First run of feature capture service on this device");

                // store the initial run
                propertyDao.setUserValue("ML_FEATURE_CAPTURE_FIRST_RUN_TIME", Long.toString(currentTime));
            } else {
                boolean isMLPastIlp = MLUtils.isMLPastIlp(currentTime, propertyDao);

                if (isMLPastIlp) {
                    // The log shows the configured learning period in days.
                    logger.i("Enabling ML predictions as initial ML learning period of %d days has past.",
                            propertyDao.getLongValue("PREDICT_ML_INITIAL_LEARNING_PERIOD_DAYS"));
                    enableMachineLearningPredictions(propertyDao);
                }
            }
        }
    }

    /**
     * The learning-mode authority can refuse the exit. The complete flag is then left false, so
     * every later run checks again. When the exit is allowed, the complete flag is set, and
     * predictions are enabled unless they already are.
     */
    private void enableMachineLearningPredictions(PropertyInterface propertyDao) throws PersistenceException {
        logger.i("Learning mode over, building models");

        if (learningModeAuthorityProvider.get().canExitBatteryLearningMode()) {
            logger.i("Battery learning mode over, enabling battery model building");
            propertyDao.setUserValue("BATTERY_LEARNING_MODE_COMPLETE", String.valueOf(true));

            boolean mlPredictionsEnabled = propertyDao.getBooleanValue("PREDICT_ML_PREDICTMANGER_ENABLED");
            if (!mlPredictionsEnabled) {
                logger.i("Battery learning mode over, enabling new ML predictions");
                propertyDao.setUserValue("PREDICT_ML_PREDICTMANGER_ENABLED", String.valueOf(true));
                logger.i("Successfully enabled new ML predictions");
            }
        } else {
            logger.d("Battery learning mode is over but not authorised to exit just yet");
        }
    }

    /**
     * Holds one stored visit parsed from "placeId:minutes".
     */
    private static class VisitInfo {

        /**
         * One shared default for missing visits; both fields are final, so sharing it is harmless.
         */
        private final static VisitInfo VISIT_INFO = new VisitInfo("", 0);

        final String placeId;
        final int minsSpentInPlace;

        private VisitInfo(String placeId, int minsSpentInPlace) {
            this.placeId = placeId;
            this.minsSpentInPlace = minsSpentInPlace;
        }

        /**
         * A value with no colon or with non-integer minutes throws, which ends the calling capture
         * with null.
         */
        static VisitInfo parse(String value) {
            if (value != null) {
                final String[] elements = value.split(":");
                return new VisitInfo(elements[0], Integer.parseInt(elements[1]));
            } else {
                return VISIT_INFO;
            }
        }
    }

    /**
     * Holds one foreground-app record stored as "pkg:start:end", with times in epoch milliseconds;
     * toString writes the same format that parse reads.
     */
    public static class AppUsage {
        public final String pkg;
        final long startTime;
        final long endTime;

        AppUsage(String pkg, long startTime, long endTime) {
            this.pkg = pkg;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * A null value gives an empty package whose start and end are the current time, so minutes
         * since it ended come out near 0.
         */
        public static AppUsage parse(String value) {
            if (value != null) {
                final String[] elements = value.split(":");
                return new AppUsage(elements[0], Long.parseLong(elements[1]),
                        Long.parseLong(elements[2]));
            } else {
                return new AppUsage("", System.currentTimeMillis(), System.currentTimeMillis());
            }
        }

        @Override
        public String toString() {
            // Produces "pkg:start:end", the format parse splits on colons.
            return new StringBuilder(pkg).append(":").append(startTime).append(":").append(endTime).toString();
        }
    }

}
