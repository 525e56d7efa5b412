/*
 * Turns user setting changes into side effects: scheduling or cancelling background services
 * through a Scheduler built on the alarm service, switching the data collection master switch,
 * delegating data sharing, and showing or removing the ongoing notification. The SBG, Wi-Fi and
 * app refresh toggles each end by broadcasting the ONGOING_NOTIFICATION_UPDATE action so the
 * notification reflects the new state. The SBG and Wi-Fi toggles also call logWifiAction. That
 * method reads LOG_BE_ACTIONS on the calling thread and, when it is set, writes a BE log row on a
 * background task. All methods use the Context given at construction.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.client.data.collection.DataCollectionMasterSwitch;
import com.solmero.consia.client.data.collection.impl.DataCollectionMasterSwitchImpl;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;
import com.solmero.consia.utils.DateUtil;
import com.solmero.snapdragon.app.data.DataSharing;
import com.solmero.snapdragon.app.data.property.SBGProperties;
import com.solmero.snapdragon.app.services.OngoingNotificationUpdateService;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Helper class to manage on/off states as settings are changed.  Anytime a setting is changed this task will contain
 * common logic among them for managing state.
 */
public class SettingsHelper {
  private static final Logger logger = LoggerFactory.getLogger();

  /**
   * Used for scheduling, broadcasts and notification calls; the master switch instead receives
   * this context's application context.
   */
  private final Context context;
  private final Scheduler scheduler;
  private final DataCollectionMasterSwitch masterSwitch;

  public SettingsHelper(Context context) {
    this.context = context;
    // The Scheduler is built on the system AlarmManager, so scheduling and cancelling here go
    // through alarms.
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    this.scheduler = new Scheduler(alarmManager);
    new com.solmero.consia.scheduler.Scheduler(alarmManager);
    this.masterSwitch = new DataCollectionMasterSwitchImpl(context);
  }


  /**
   * True schedules the SBG services and false cancels them, passing labels for the new state, the
   * feature and the USER origin; either way a GLOBAL_ENABLED entry is logged with ON or OFF.
   */
  public void enableSBG(boolean status) {
    if (status) {
      logger.d("SettingsHelper.enableSBG(): SBG enabled, scheduling services...");

      scheduler.scheduleServices(context, "ENABLED", "SBG", "USER");
      logWifiAction("ON", "GLOBAL_ENABLED");
    } else {
      logger.d("SettingsHelper.enableSBG(): SBG disabled, cancelling services...");
      scheduler.cancelServices(context, "DISABLED", "SBG", "USER");

      logWifiAction("OFF", "GLOBAL_ENABLED");
    }
    // Sent after both branches so the ongoing notification is rebuilt with the new state.
    context.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));

  }
  /**
   * Enabling only requests a notification refresh by broadcast; disabling removes the visible
   * notification first and then stops the update service.
   */
  public void enableNotification(boolean status) {
    if(status) {
      context.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));
    } else {
      OngoingNotificationUpdateService.removeNotification(context);
      OngoingNotificationUpdateService.cancelSelf(context);
    }
  }

  /**
   * Only true has an effect; false leaves any running animation alone.
   */
  public void enableNotificationAnimation(boolean status) {
    if(status) {
      OngoingNotificationUpdateService.animateFromScreenOn(context);
    }

  }


  /**
   * Both branches go through scheduleWifiService, with the alarm mode FREQUENT or CANCEL choosing
   * between starting and stopping; the Wi-Fi radio itself is not touched here.
   */
  public void enableWifiManagement(boolean status) {
    if (status) {
      logger.d("SettingsHelper.enableWifiManagement(): SBG WIFI_MGMT_ENABLED is enabled, scheduling wifi service...");  
      scheduler.scheduleWifiService(context, BatteryAppConstants.WifiServiceAlarmMode.FREQUENT);
      logWifiAction("ON", "WIFI_MGMT_ENABLED");
      logger.d("SettingsHelper.enableWifiManagement(): ***** BE Manage Wi-Fi turned ON -> Do nothing immediately, let usual Wi-Fi flow do whatever it does.");
    } else {
      logger.d("SettingsHelper.enableWifiManagement(): SBG WIFI_MGMT_ENABLED is disabled, cancelling wifi service..."); 
      scheduler.scheduleWifiService(context, BatteryAppConstants.WifiServiceAlarmMode.CANCEL);
      logWifiAction("OFF", "WIFI_MGMT_ENABLED");
      logger.d("SettingsHelper.enableWifiManagement(): ***** BE Manage Wi-Fi turned OFF -> Do nothing, let Wi-Fi on if it is on and off if it is off.");
    }
    context.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));

  }

  /**
   * Enables/disables app refresh manager
   * @param status
   *  enable if status is true, disable if status is false
   */
  public void enableAppRefresh(boolean status) {
    // Unlike the SBG and Wi-Fi toggles, this one writes no BE log entry.
    if (status) {
      logger.d("SettingsHelper.enableAppRefresh(): SBG REFRESH_MGMT_ENABLED is enabled, scheduling app refresh service...");
      scheduler.scheduleAppRefreshService(context, "ENABLED", "App Refresh", "USER");
      logger.d("SettingsHelper.enableAppRefresh(): ***** BE Manage app sync turned ON -> Do nothing immediately, let usual AR flow do whatever it does.");
    } else {
      logger.d("SettingsHelper.enableAppRefresh(): SBG REFRESH_MGMT_ENABLED is disabled, cancelling app refresh service...");
      scheduler.cancelAppRefreshService(context, "DISABLED", "App Refresh", "USER");
      logger.d("SettingsHelper.enableAppRefresh(): ***** BE Manage app sync turned OFF -> Enable sync for any app that we have currently stopped sync for.");
    }
    context.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));

  }

  public void enableDataSharing(boolean status) {
    DataSharing.enable(status, context);
  }

  public boolean isConsiaDataCollectionEnabled() {
    return masterSwitch.isDataCollectionEnabled();
  }

  public void enableConsiaDataCapture(boolean status) {
    if (status) {
      logger.d("SettingsHelper.enableConsiaDataCapture(): SBG Consia Services is enabled, scheduling data collection");
      // Both branches pass the application context rather than the held context.
      masterSwitch.turnOn(context.getApplicationContext());
    } else {
      logger.d("SettingsHelper.enableConsiaDataCapture(): SBG Consia Services is disabled, turning off data collection");
      masterSwitch.turnOff(context.getApplicationContext());
    }
  }

  public boolean wifiMgmtAvailable() {
    // GOOGLE_LOCATION_SERVICES_CAPABLE defaults to AUTO when unset.
    GoogleLocationServicesCapableType enumValue = SBGProperties.be().getEnumValue(GoogleLocationServicesCapableType.class,
        "GOOGLE_LOCATION_SERVICES_CAPABLE", GoogleLocationServicesCapableType.AUTO);
    // TRUE forces availability, AUTO defers to the device check in NetworkUtils, and any other
    // value gives false; for example AUTO on a device the check reports as not capable yields
    // false.
    return (enumValue == GoogleLocationServicesCapableType.TRUE
        || (enumValue == GoogleLocationServicesCapableType.AUTO && NetworkUtils.isGoogleLocationServicesCapable(context)));
  }


  /**
   * state is ON or OFF and pn names the setting that changed; the property lookup runs on the
   * calling thread while the insert runs on an AsyncTask.
   */
  private static void logWifiAction(final String state, final String pn) {
    BatteryAppDatabase db =
        BatteryAppDatabaseFactory.getInstance().getDb();
    try {
      // writes the BE log entry in the background when action logging is on
      Boolean isLogBActionsOn = db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS");
      if (isLogBActionsOn) {
        // The task opens its own database handle because the outer one is released in the finally
        // block below, normally before the task runs.
        new AsyncTask<Void, Void, Void>() {
          protected Void doInBackground(Void... voids) {
            // Time and UTC offset are taken when the task runs, not when the setting changed.
            long now = System.currentTimeMillis();
            int offset = DateUtil.offsetFromUTC(Calendar.getInstance());
            // The entry records USER, WIFI, the state, the setting name and GLOBAL plus the UTC
            // offset; every other argument is a fixed zero, false or empty value.
            BELogEntity entity = new BELogEntity(now, "USER", "WIFI",
                state, pn, false, 0, false, "", "GLOBAL",
                0, false, offset, 0);
            BatteryAppDatabase taskDb = BatteryAppDatabaseFactory.getInstance().getDb();
            try {
              taskDb.getBELogDao().create(entity);
            } catch (SQLException e) {
              // A failed insert is only logged; the setting change has already been applied.
              logger.e("SettingsHelper.logWifiAction(): error creating BELog for "
                  + pn + ", " + state, e);
            } finally {
              if (taskDb != null) {
                // Releases the task's handle whether or not the insert succeeded.
                taskDb.release();
              }
            }
            return null;
          }
        }.execute();
      }
    } catch (PersistenceException ex) {
      // A persistence error while reading LOG_BE_ACTIONS is logged and no entry is written; the
      // caller continues normally.
      logger.e("SettingsHelper/logWifiActions", ex);
    } finally {
      if (db != null) {
        // Released here even when a task was started, which is why the task takes its own handle.
        db.release();
      }
    }
  }

}
