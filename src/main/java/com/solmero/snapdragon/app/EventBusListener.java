/*
 * Turns context changes posted on the Guava EventBus into battery app actions;
 * SnapdragonApplication registers one instance of it at startup. Place changes and location
 * availability reschedule the WiFi service alarm, cache invalidation clears the DAO caches, and a
 * system update starts the videos download service through the wake lock manager. No state is kept
 * between events apart from the application context.
 */
package com.solmero.snapdragon.app;

import android.app.AlarmManager;
import android.content.Context;

import com.google.common.eventbus.Subscribe;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.BaseDao;
import com.solmero.consia.battery.app.services.VideosFileDownloadService;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.receivers.ManageAlarmsReceiver;

class EventBusListener {

  private final Context applicationContext;

  private static final Logger logger = LoggerFactory.getLogger();

  EventBusListener(Context applicationContext) {
    this.applicationContext = applicationContext;
  }

  /**
   * Handles context changes posted on the event bus.
   */
  @Subscribe
  public void handleContextChange(AppEnums.ContextChange contextChange) {
    // Values not listed fall to default and are ignored; SYSTEM_UPDATE returns instead of
    // breaking, which has the same effect because nothing follows the switch.
    switch (contextChange) {
      case PLACE:
        handlePlaceChange();
        break;
      case LOCATION_AVAILABLE:
        locationAvailable(true);
        break;
      case LOCATION_UNAVAILABLE:
        locationAvailable(false);
        break;
      case INVALIDATE_CACHES:
        invalidateBECache();
        break;
      case SYSTEM_UPDATE:
        WakeLockManager.startWakeLockService(applicationContext, VideosFileDownloadService.class);

        return;
      default:
        break;
    }
  }

  private void invalidateBECache() {
    //clear the entity objects cache when the context changes
    BaseDao.clearAllInternalObjectCaches();
    BatteryAppDatabase database = BatteryAppDatabaseFactory.getInstance().getDb();
    if (database != null) {
      database.getPropertyDao().clearCache();
      database.getKeyValueDao().clearCache();
      // Released inside the null check because a null database was never obtained.
      database.release();
    }
  }

  private void locationAvailable(boolean available) {
    AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
    // A new Scheduler is built around the system AlarmManager on each event.
    Scheduler scheduler = new Scheduler(alarmManager);
    // Starts at INFREQUENT and is raised only when location is available: true gives FREQUENT,
    // false leaves INFREQUENT.
    BatteryAppConstants.WifiServiceAlarmMode mode = BatteryAppConstants.WifiServiceAlarmMode.INFREQUENT;
    if (available) {
      mode = BatteryAppConstants.WifiServiceAlarmMode.FREQUENT;
    }
    logger.i("Rescheduling WiFi service to: " + mode + " as Android location availability is: " + available);
    scheduler.scheduleWifiService(applicationContext, mode);
  }

  private void handlePlaceChange() {
    logger.d("EventBus: PLACE CHANGED. Calling WifiService to scheduleReminder WiFi service alarm on a frequent interval.");
    // PLACE is passed on as the reason for moving the WiFi service alarm to the frequent interval.
    ManageAlarmsReceiver.rescheduleWifiServiceToFrequent(applicationContext, AppEnums.ContextChange.PLACE);
  }
}
