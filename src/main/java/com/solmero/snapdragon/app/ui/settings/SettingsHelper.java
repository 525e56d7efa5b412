/*
 * Applies the effects of the settings toggles. It schedules or cancels background services through
 * a Scheduler built on AlarmManager, and it drives the ongoing notification, data sharing and the
 * Consia data collection master switch. The SBG, Wi-Fi and app-refresh handlers finish by
 * refreshing the ongoing notification so it reflects the new state. The SBG and Wi-Fi handlers
 * also record the user action in the BE log on a background thread, but only when the
 * LOG_BE_ACTIONS database property is set. wifiMgmtAvailable decides whether the Wi-Fi setting is
 * offered at all.
 */
package com.solmero.snapdragon.app.ui.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.services.AppRefreshHandleScreenOnService;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.battery.app.utils.TimerExecutor;
import com.solmero.consia.client.data.collection.DataCollectionMasterSwitch;
import com.solmero.consia.client.data.collection.impl.DataCollectionMasterSwitchImpl;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;
import com.solmero.consia.utils.DateUtil;
import com.solmero.snapdragon.app.data.DataSharing;
import com.solmero.snapdragon.app.data.property.SBGProperties;
import com.solmero.snapdragon.app.notifications.OnGoingNotification;

import java.sql.SQLException;
import java.util.Calendar;

public class SettingsHelper {

    /**
     * Kept for scheduler, notification and data sharing calls made after construction.
     */
    private final Context context;

    private final Scheduler scheduler;

    private final DataCollectionMasterSwitch masterSwitch;

    private static final Logger logger = LoggerFactory.getLogger();

    public SettingsHelper(Context context) {
        this.context = context;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        scheduler = new Scheduler(alarmManager);
        masterSwitch = new DataCollectionMasterSwitchImpl(context);
    }



    /**
     * Turning SBG on schedules all services and turning it off cancels them. Each path passes a
     * state, feature name and USER as the source, and logs the action under GLOBAL_ENABLED.
     */
    public void enableSBG(boolean enable) {
        if (enable) {
            logger.d("SettingsHelper.enableSBG(): SBG enabled, scheduling services...");
            scheduler.scheduleServices(context, "ENABLED", "SBG", "USER");
            logWifiAction("ON", "GLOBAL_ENABLED");
        } else {
            logger.d("SettingsHelper.enableSBG(): SBG disabled, cancelling services...");
            scheduler.cancelServices(context, "DISABLED", "SBG", "USER");
            logWifiAction("OFF", "GLOBAL_ENABLED");
        }
        OnGoingNotification.update(context);
    }

    /**
     * Turning the notification on shows it, then schedules its periodic update using a database
     * instance that is released in finally whether or not scheduling succeeds. Turning it off
     * removes the notification and cancels the timer named NOTIFICATION_UPDATE.
     */
    public void enableNotification(boolean enable) {
        if (enable) {
            OnGoingNotification.update(context);
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            try {
                // Any failure here is logged and swallowed, so the notification still shows
                // without periodic updates.
                AppRefreshHandleScreenOnService.scheduleNotificationUpdateIfNeeded(context, db);
            } catch (Exception e) {
                logger.e("Failed to schedule NotificationUpdate", e);
            } finally {
                if (db != null) {
                    db.release();
                }
            }

        } else {
            OnGoingNotification.cancel(context);
            TimerExecutor.getInstance().cancel("NOTIFICATION_UPDATE");
        }
    }

    // handle manage wifi settings
    public void enableWifiManagement(boolean enable) {
        if (enable) {
            logger.d("SettingsHelper.enableWifiManagement(): SBG WIFI_MGMT_ENABLED is enabled, scheduling wifi service...");
            // The same scheduler call covers both states; the mode argument, FREQUENT here and
            // CANCEL below, decides whether the Wi-Fi alarm is set or removed.
            scheduler.scheduleWifiService(context, BatteryAppConstants.WifiServiceAlarmMode.FREQUENT);
            logWifiAction("ON", "WIFI_MGMT_ENABLED");
            logger.d("SettingsHelper.enableWifiManagement(): ***** BE Manage Wi-Fi turned ON -> Do nothing immediately, let usual Wi-Fi flow do whatever it does.");
        } else {
            logger.d("SettingsHelper.enableWifiManagement(): SBG WIFI_MGMT_ENABLED is disabled, cancelling wifi service...");
            scheduler.scheduleWifiService(context, BatteryAppConstants.WifiServiceAlarmMode.CANCEL);
            logWifiAction("OFF", "WIFI_MGMT_ENABLED");
            logger.d("SettingsHelper.enableWifiManagement(): ***** BE Manage Wi-Fi turned OFF -> Do nothing, let Wi-Fi on if it is on and off if it is off.");
        }
        OnGoingNotification.update(context);
    }

    // handle manage app refresh settings
    public void enableAppRefresh(boolean enable) {
        if (enable) {
            logger.d("SettingsHelper.enableAppRefresh(): SBG REFRESH_MGMT_ENABLED is enabled, scheduling app refresh service...");
            // Uses the same state, feature and source arguments as enableSBG, but only for the app
            // refresh service.
            scheduler.scheduleAppRefreshService(context, "ENABLED", "App Refresh", "USER");
            logger.d("SettingsHelper.enableAppRefresh(): ***** BE Manage app sync turned ON -> Do nothing immediately, let usual AR flow do whatever it does.");
        } else {
            logger.d("SettingsHelper.enableAppRefresh(): SBG REFRESH_MGMT_ENABLED is disabled, cancelling app refresh service...");
            scheduler.cancelAppRefreshService(context, "DISABLED", "App Refresh", "USER" );
            logger.d("SettingsHelper.enableAppRefresh(): ***** BE Manage app sync turned OFF -> Enable sync for any app that we have currently stopped sync for.");
        }
        OnGoingNotification.update(context);
    }

    public void enableDataSharing(boolean enable) {
        DataSharing.enable(enable, context);
    }

    public boolean isConsiaDataCollectionEnabled() {
        return masterSwitch.isDataCollectionEnabled();
    }

    public void enableConsiaDataCapture(boolean enable) {
        if (enable) {
            logger.d("SettingsHelper.enableConsiaDataCapture(): SBG Consia Services is enabled, scheduling data collection");
            // Both branches hand the application context to the master switch rather than the
            // caller's context.
            masterSwitch.turnOn(context.getApplicationContext());
        } else {
            logger.d("SettingsHelper.enableConsiaDataCapture(): SBG Consia Services is disabled, turning off data collection");
            masterSwitch.turnOff(context.getApplicationContext());
        }
    }
    
    public boolean wifiMgmtAvailable(){
        // An unset property counts as AUTO. TRUE always offers Wi-Fi management, AUTO offers it
        // only if the device reports Google location services capability, and any other value
        // hides it.
        GoogleLocationServicesCapableType locationServicesCapableType = SBGProperties.be().getEnumValue(GoogleLocationServicesCapableType.class, "GOOGLE_LOCATION_SERVICES_CAPABLE", GoogleLocationServicesCapableType.AUTO);
        return (locationServicesCapableType == GoogleLocationServicesCapableType.TRUE ||
                (locationServicesCapableType == GoogleLocationServicesCapableType.AUTO && NetworkUtils.isGoogleLocationServicesCapable(context)));
    }
    
    /**
     * For external actions logging
     *
     * @param action - ON or OFF, depending on what the user turned the setting to
     * @param propertyName - what property was changed, as in GLOBAL_ENABLED or WIFI_MGMT_ENABLED
     */
    private static void logWifiAction(final String action, final String propertyName) {
        // This instance is used only to read the flag on the calling thread and is released in
        // finally. The background task opens its own instance, because this one may already be
        // released when the task runs.
        final BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();

        try {
            // Check flag before logging BE action
            boolean logBeAction = db.getPropertyDao().getBooleanProperty("LOG_BE_ACTIONS");
            if (logBeAction) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The time and timezone offset are taken when the task runs, not when the
                        // toggle changed.
                        long actionTime = System.currentTimeMillis();
                        int tzOffset = DateUtil.offsetFromUTC(Calendar.getInstance());
                        // Every entry has USER as source and WIFI as category, including
                        // GLOBAL_ENABLED changes. The other fields take fixed zero, false or empty
                        // values.
                        BELogEntity logEntry = new BELogEntity(actionTime, "USER", "WIFI", action, propertyName,
                                false, 0L, false, "", "GLOBAL", 0, false,
                                tzOffset, 0L);
                        BatteryAppDatabase taskDb = BatteryAppDatabaseFactory.getInstance().getDb();
                        try {
                            taskDb.getBELogDao().create(logEntry);
                        } catch (SQLException sqle) {
                            // A failed insert is only logged, so the setting change still stands
                            // without a log row.
                            logger.e("SettingsHelper.logWifiAction(): error creating BELog for " + propertyName + ", " + action, sqle);
                        } finally {
                            if (taskDb != null) {
                                taskDb.release();
                            }
                        }
                        return null;
                    }
                }.execute();
            }
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

}
