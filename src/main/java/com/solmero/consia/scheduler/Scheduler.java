/*
 * Sets and cancels the app's periodic alarms on top of BaseScheduler. Most services follow one
 * pattern: a boolean property decides whether the alarm is set or cancelled, and a long property
 * gives its interval. Both are read from a database obtained through ConsiaDatabaseFactory and
 * released in a finally block. scheduleCoreServices is the entry point: it starts the capture,
 * event processing, WiFi and system update alarms, adds the location alarms after boot and then
 * the ML alarms. The cancel methods rebuild the same PendingIntents in order to remove them.
 */
package com.solmero.consia.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.BaseScheduler;
import com.solmero.consia.client.receivers.CaptureFeatureServiceReceiver;
import com.solmero.consia.client.receivers.LocationServiceReceiver;
import com.solmero.consia.client.receivers.MLModelBuilderServiceReceiver;
import com.solmero.consia.client.receivers.PlaceGenerationServiceReceiver;
import com.solmero.consia.client.receivers.PredictTestServiceReceiver;
import com.solmero.consia.client.receivers.ProcessEventServiceReceiver;
import com.solmero.consia.client.receivers.RecalibrationServiceReceiver;
import com.solmero.consia.client.receivers.SystemUpdateServiceReceiver;
import com.solmero.consia.client.receivers.WiFiEventServiceReceiver;
import com.solmero.consia.client.services.CaptureEventService;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;

import java.util.concurrent.TimeUnit;

/**
 * Application scheduler
 */
public class Scheduler extends BaseScheduler {

    /**
     * Constructor
     * @param manager The Android Alarm Manager
     */
    public Scheduler(AlarmManager manager) {
        // The AlarmManager is handed to BaseScheduler, whose schedule and cancel helpers the
        // methods here call.
        super(manager);
    }

    /**
     * Every core alarm is given the current time as its first trigger. Location alarms are added
     * here only when fromBoot is true, and the ML alarms are always attempted, subject to their
     * own checks.
     */
    public void scheduleCoreServices(Context context, boolean fromBoot) {
        long triggerTime = System.currentTimeMillis();
        
        // Capture is the only core service scheduled with request code 1; the rest use 0.
        scheduleRepeatingService("CAPTURE_SERVICE_ENABLED",
                "CAPTURE_INTERVAL", 
                1, 
                CaptureEventService.getIntent(context, null), 
                triggerTime);
        logger.d("Scheduler.scheduleCoreServices: scheduled alarm for CaptureEventService");

        // Event processing uses the inexact variant, unlike the other core services in this
        // method.
        scheduleInExactRepeatingService(
                "PROCESS_EVENT_SERVICE_ENABLED",
                "PROCESS_EVENT_INTERVAL",
                0,
                PendingIntent.getBroadcast(context,0,
                        new Intent(context, ProcessEventServiceReceiver.class), 0),
                        triggerTime);
        logger.d("Scheduler.scheduleCoreServices: scheduled alarm for ProcessEventService");

        scheduleRepeatingService("WIFI_EVENT_SERVICE_ENABLED",
                "WIFI_EVENT_INTERVAL",
                0,
                PendingIntent.getBroadcast(context, 0,
                        new Intent(context, WiFiEventServiceReceiver.class), 0),
                triggerTime);
        logger.d("Scheduler.scheduleCoreServices: scheduled alarm for WiFiEventService");
        
        scheduleRepeatingService("SYSTEM_UPDATE_SERVICE_ENABLED",
                "SYSTEM_UPDATE_INTERVAL",
                0,
                getSystemUpdateServicePendingIntent(context, 0),
                triggerTime);
        logger.d("Scheduler.scheduleCoreServices: scheduled alarm for SystemUpdateService");
        
        if (fromBoot) {
            scheduleLocationCoreServices(context, triggerTime);
        }
        
        scheduleMLServices(context);
    }
    
    /**
     * Location alarms are set only when BaseScheduler reports Google location as available.
     * Otherwise nothing is scheduled and any existing alarms are left as they are.
     */
    public void scheduleLocationCoreServices(Context context, long triggerTime) {
        if (isGoogleLocationAvailable(context)) {
            // The location service always starts in frequent mode here, which uses the base
            // LOCATION_SERVICE_RUN_INTERVAL key.
            scheduleLocationService(context, "LOCATION_SERVICE_MODE_FREQUENT");
            logger.d("Scheduler.scheduleLocationCoreServices: scheduled alarm for LocationService");
            scheduleInExactRepeatingService(
                    "PLACE_GENERATION_SERVICE_ENABLED", 
                    "PLACE_GENERATION_INTERVAL",
                    0,
                    PendingIntent.getBroadcast(context, 0, new Intent(context, PlaceGenerationServiceReceiver.class), 0),
                    triggerTime);
            logger.d("Scheduler.scheduleLocationCoreServices: scheduled alarm for PlaceGenerationService");
        }
    }
    
    /**
     * Does nothing unless MLUtils allows ML to run. Prediction and feature capture follow their
     * enabled properties, but the frequent model builder alarm has no enabled property and is
     * always set.
     */
    public void scheduleMLServices(Context context) {
        
        if (MLUtils.isMLAllowedToRun()) {
            // Same trigger time for these three services
            long triggerTime = getSynchronizedTimeToTrigger();
              
            scheduleRepeatingService("PREDICT_TEST_SERVICE_ENABLED",
                    "PREDICT_TEST_SERVICE_RUN_INTERVAL", 0,
                    PendingIntent.getBroadcast(context, 0, new Intent(context, PredictTestServiceReceiver.class), 0),
                    triggerTime);
            logger.d("Scheduler.scheduleMLServices: scheduled alarm for PredictTestService");
        
            scheduleRepeatingService("FEATURE_CAPTURE_SERVICE_ENABLED",
                    "FEATURE_CAPTURE_SERVICE_RUN_INTERVAL", 0,
                    PendingIntent.getBroadcast(context, 0, new Intent(context, CaptureFeatureServiceReceiver.class), 0),
                    triggerTime);
            logger.d("Scheduler.scheduleMLServices: scheduled alarm for CaptureFeatureService");
            
            // Build the frequent models
            Intent intent = new Intent(context, MLModelBuilderServiceReceiver.class);
            intent.putExtra("ML_BUILD_FREQUENT_MODELS", Boolean.TRUE);
            PendingIntent intent3 = PendingIntent.getBroadcast(context, 0, intent, 0);
            scheduleRepeatingAlarm(0, getTimeModelBuilderRunInterval(), intent3, triggerTime);
            logger.d("Scheduler.scheduleMLServices: scheduled alarm for MLModelBuilderService");
        }
    }
    
    /**
     * Get the smallest positive run interval of the frequently built ML models, at most two hours.
     * @return run interval in milliseconds
     */
    private static long getTimeModelBuilderRunInterval() {
        // Example: if the frequent types have intervals of 1,800,000 ms, 0 and 10,800,000 ms, zero
        // is skipped as not positive and three hours loses to the current minimum, so the result
        // is 1,800,000. If no positive value is below 7,200,000, the default of two hours is
        // returned.
        long defaultTime = TimeUnit.HOURS.toMillis(2);
        
        long minModelBuilderServiceRuntimeInterval = defaultTime;
        
        long propertyValue;
        
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        
        try {
            PropertyInterface dao = db.getPropertyDao();
            
            for (ClassifierConstants.PredictionType type: ClassifierConstants.PredictionType.values()) {
                if (type.isFrequentBuilt()) {
                    propertyValue = dao.getLongValue("ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL" + "_" + type.name());
                    if (propertyValue > 0 && propertyValue < minModelBuilderServiceRuntimeInterval) {
                        minModelBuilderServiceRuntimeInterval = propertyValue;
                    }
                }
            }
            
        } catch (Exception e) {
            // A failure stops the loop but keeps whatever minimum was found so far, so the method
            // still returns a usable interval.
            logger.e("Failed to lookup property: " + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        
        return minModelBuilderServiceRuntimeInterval;
    }
    
    @Override
    protected GoogleLocationServicesCapableType getPropertyGLSCapableType() {
        // AUTO is returned when the property read fails, and it is also passed to getEnumValue as
        // the fallback argument.
        GoogleLocationServicesCapableType GLSCapableType = GoogleLocationServicesCapableType.AUTO;
        
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        
        try {
            PropertyInterface dao = db.getPropertyDao();
            GLSCapableType = dao.getEnumValue(GoogleLocationServicesCapableType.class
                    , "GOOGLE_LOCATION_SERVICES_CAPABLE", GLSCapableType);
        } catch (Exception e) {
            logger.e("Failed to get property: " + "GOOGLE_LOCATION_SERVICES_CAPABLE" + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        
        return GLSCapableType;
    }
    
    /**
     * Pushes a trigger time forward so that system updates keep their spacing. Example: a last
     * update at 10:00, a six-hour interval and a trigger at 12:00 give 2 hours elapsed, which is
     * within the interval, so the trigger becomes 16:00. A last time of zero, or more than six
     * hours elapsed, leaves the trigger unchanged.
     */
    private long getSystemUpdateTriggerTime(long triggerTime) {
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        
        try {
            // Get the last update time
            long lastUpdateTime = db.getKeyValueDao().getLongValue("LAST_SYSTEM_UPDATE_TIME");
            
            // Calculate the trigger time for the system update service
            PropertyInterface dao = db.getPropertyDao();
            long systemUpdateInterval = dao.getLongValue("SYSTEM_UPDATE_INTERVAL");
            
            if (lastUpdateTime > 0 && (triggerTime - lastUpdateTime) <= systemUpdateInterval) {
                triggerTime = lastUpdateTime + systemUpdateInterval;
            }
        } catch (PersistenceException e) {
            // Only PersistenceException is caught here; any other exception passes to the caller
            // after release runs.
            logger.e("Exception in Scheduler.getSystemUpdateTriggerTime:", e);
        } finally {
            db.release();
        }
        
        return triggerTime;
    }
    
    /**
     * Schedules the LocationService with the given mode according to the value
     * of LOCATION_SERVICE_ENABLED property
     */
    public void scheduleLocationService(Context context, String mode) {
        
        // Any exception, including a failed property read, is logged and swallowed, and the
        // factory release still runs.
        try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

            // The PendingIntent is built before the enabled check so the same one can be either
            // scheduled or cancelled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationServiceReceiver.class), 0);

            if (db.getPropertyDao().getBooleanValue("LOCATION_SERVICE_ENABLED")) {

                String runIntervalKey = "LOCATION_SERVICE_RUN_INTERVAL";

                // Modes other than moderate or infrequent, including frequent and unknown strings,
                // fall back to the base interval key.
                if ("LOCATION_SERVICE_MODE_MODERATE".equals(mode)) {
                    runIntervalKey = "LOCATION_SERVICE_RUN_INTERVAL_MODERATE";
                } else if ("LOCATION_SERVICE_MODE_INFREQUENT".equals(mode)) {
                    runIntervalKey = "LOCATION_SERVICE_RUN_INTERVAL_INFREQUENT";
                }
                // Unlike the core services, location uses the synchronized trigger time from
                // BaseScheduler rather than the current time. The chosen mode is saved in the
                // key-value store only after the alarm is set.
                long locationServiceRunInterval = db.getPropertyDao().getLongValue(runIntervalKey);

                // Schedules the alarm
                scheduleRepeatingAlarm(0, locationServiceRunInterval, pendingIntent, getSynchronizedTimeToTrigger());

                // Updates key for alarm mode
                db.getKeyValueDao().setValue("LOCATION_SERVICE_ALARM_MODE", mode);
            } else {
                // When the service is disabled, the alarm is cancelled but the stored alarm mode
                // is left unchanged.
                cancelAlarm(pendingIntent);
            }

        } catch (Exception e) {
            logger.e("Failed scheduleLocationService:" + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
    }
    
    /**
     * Schedules a Service to run given an Intent, the enableProperty and the intervalProperty
     * @param enabledProperty Property Key that represents enable status
     * @param intervalProperty Property Key that represents interval
     * @param intent Intent to run (required)
     */
    public void scheduleRepeatingService(String enabledProperty, String intervalProperty,
            int requestCode, PendingIntent intent, long triggerTime) {
        // Setting the enabled property to false and calling this again cancels the alarm, so this
        // method both starts and stops a service. The requestCode goes only to the alarm helper;
        // the PendingIntent keeps whatever request code it was built with.
        ConsiaDatabase db =
            ConsiaDatabaseFactory.getInstance().getDb();
        
        try {
            if (db.getPropertyDao().getBooleanValue(enabledProperty)) {
                long interval = db.getPropertyDao().getLongValue(intervalProperty);
                scheduleRepeatingAlarm(requestCode, interval, intent, triggerTime);
            } else {
                cancelAlarm(intent);
            }
        } catch (Exception e) {
            // The log names both property keys so the failing pair can be told apart from other
            // services.
            logger.e("Failed schedule of service with enabledProp:" +
                    enabledProperty + " intervalProp:" + 
                    intervalProperty + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    /**
     * Follows the same enable, interval and cancel rules as scheduleRepeatingService. Here the
     * alarm is set through the inexact helper, and the database is released through the factory.
     */
    public void scheduleInExactRepeatingService(String enabledProperty, String intervalProperty,
            int requestCode, PendingIntent intent, long triggerTime) {
        ConsiaDatabase db =
            ConsiaDatabaseFactory.getInstance().getDb();
        
        try {
            if (db.getPropertyDao().getBooleanValue(enabledProperty)) {
                long interval = db.getPropertyDao().getLongValue(intervalProperty);
                scheduleInExactRepeatingAlarm(requestCode, interval, intent, triggerTime);
            } else {
                cancelAlarm(intent);
            }
        } catch (Exception e) {
            logger.e("Failed schedule of service with enabledProp:" +
                    enabledProperty + " intervalProp:" + 
                    intervalProperty + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
    }
    
    /**
     * Cancels capture, event processing, location and place generation through
     * cancelCoreCaptureServices, then WiFi and system update. ML, prediction, feature capture and
     * recalibration alarms are left running.
     */
    public void cancelAllCoreServices(Context context) {
        cancelCoreCaptureServices(context);
        
        // A PendingIntent built with the same request code and an equal Intent matches the one
        // used when scheduling, which is what lets a fresh object cancel the existing alarm.
        cancelAlarm(PendingIntent.getBroadcast(context, 0,
                new Intent(context, WiFiEventServiceReceiver.class), 0));
        
        cancelAlarm(
                getSystemUpdateServicePendingIntent(context, 0));
    }

    public void cancelCoreCaptureServices(Context context) {
        // We always cancel both regardless of whether or not Google location services are
        // available on the device (just in case)
        cancelAlarm(CaptureEventService.getIntent(context, null));
        
        cancelAlarm(PendingIntent.getBroadcast(context,0,
                new Intent(context, ProcessEventServiceReceiver.class), 0));
        
        cancelLocationCoreServices(context);
    }

    public void cancelLocationCoreServices(Context context) {
        cancelAlarm(PendingIntent.getBroadcast(context, 0, new Intent(context, LocationServiceReceiver.class), 0));

        cancelAlarm(PendingIntent.getBroadcast(context,0,
                new Intent(context, PlaceGenerationServiceReceiver.class), 0));
    }
    
    private static PendingIntent getSystemUpdateServicePendingIntent(Context context, int flags) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SystemUpdateServiceReceiver.class), flags);
    }
    
    /**
     * Indicates whether a PendingIntent for SystemUpdateService already exists
     */
    public static boolean isExistingSystemUpdateServicePendingIntent(Context context) {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so
        // the check itself leaves none behind.
        boolean exists = getSystemUpdateServicePendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
        return exists; 
    }

    /**
     * Schedules RecalibrationService every hour, from an hour from now, until the recalibration finishes
     */
    public void scheduleRecalibrationService(Context context) {
        // AlarmManager.INTERVAL_HOUR is 3,600,000 ms, so a call at time t first fires near t +
        // 3,600,000 and then roughly hourly. This alarm is not tied to any property.
        scheduleInExactRepeatingAlarm(0, AlarmManager.INTERVAL_HOUR, getRecalibrationServicePendingIntent(context),
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR);
    }

    public void cancelRecalibrationService(Context context) {
        cancelAlarm(getRecalibrationServicePendingIntent(context));
    }

    private static PendingIntent getRecalibrationServicePendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, RecalibrationServiceReceiver.class), 0);
    }
}
