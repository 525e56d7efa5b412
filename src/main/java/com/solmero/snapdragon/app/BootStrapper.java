/*
 * Performs first-run startup in two halves: BootStrapAppTask.doInBackground enables receivers,
 * runs bootstrap and then analytics off the main thread, and onPostExecute then schedules the
 * one-time conflicting apps warning and records install, EULA and timezone properties. bootstrap
 * loads both settings files into the battery and Consia databases, sets the enable flags and sends
 * each INTERNAL_REBOOT broadcast. Every database handle in this class comes from its factory's
 * getDb and is released in a finally block. Exceptions are logged and swallowed at each level, so
 * a failed bootstrap still lets onPostExecute run.
 */
package com.solmero.snapdragon.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solmero.consia.app.common.Receivers;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.analytics.Analytics;
import com.solmero.snapdragon.app.receivers.ConflictingAppReceiver;
import com.solmero.snapdragon.app.receivers.NotificationAnimationScheduler;
import com.solmero.snapdragon.app.utils.Util;

import roboguice.RoboGuice;
import roboguice.inject.ContextScope;

public class BootStrapper {

  private static final Logger logger = LoggerFactory.getLogger();

  private BootStrapper() {}

  /**
   * The two halves share only the stored context; onPostExecute runs on the main thread after
   * doInBackground returns.
   */
  public static final class BootStrapAppTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    public BootStrapAppTask(Context context) {
      this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Enable the receivers
        logger.d("BootStrapper: Enabling receivers");
        // Runs first inside the single try, so if enabling receivers throws, bootstrap and
        // analytics are both skipped.
        Receivers.enableReceivers(context);
        // Start all app services
        bootstrap(context);

        // Run analytics
        Analytics analytics = new Analytics(context);
        // Analytics is built with new rather than by the injector, so its members must be injected
        // before doAnalytics uses them.
        RoboGuice.injectMembers(context, analytics);
        analytics.doAnalytics(true);
      } catch (Exception e) {
        logger.e("BootStrapper: Error starting app.", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Both start null so the finally block releases only handles actually obtained; if the first
      // getDb throws, the second database is never opened.
      ConsiaDatabase consiaDb = null;
      BatteryAppDatabase batteryAppDb = null;

      try {

        consiaDb = ConsiaDatabaseFactory.getInstance().getDb();

        batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
        // Schedule the conflicting apps warning once
        PropertyEntity hasWarnedProp = batteryAppDb.getPropertyDao().findById(
            "SDA_HAS_WARNED_OF_CONFLICTING_APPS");
        // A missing property, a null value, an empty string or "FALSE" all count as not yet
        // warned; any other value, such as "TRUE", skips scheduling.
        if (hasWarnedProp == null || hasWarnedProp.getValue() == null || "".equals(hasWarnedProp.getValue())
            || "FALSE".equals(hasWarnedProp.getValue())) {

          // The delay is added to wall-clock milliseconds, so a value of 60000 fires about one
          // minute after this runs; RTC_WAKEUP wakes the device if it is asleep.
          long delay = batteryAppDb.getPropertyDao().getLongValue(
              "SDA_CONFLICTING_APPS_WARNING_DELAY");
          Intent i = new Intent(context, ConflictingAppReceiver.class);
          // With request code 0 and no flags, an equal intent yields the same PendingIntent, and
          // AlarmManager.set with it replaces an earlier alarm instead of adding one.
          PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
          ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
              System.currentTimeMillis() + delay, pi);

          // Written right after scheduling, so later runs of this task see "TRUE" and do not
          // schedule the warning again.
          batteryAppDb.getPropertyDao().setUserValue("SDA_HAS_WARNED_OF_CONFLICTING_APPS", "TRUE");
        }

        // One timestamp is reused for APP_INSTALL_DATE and EULA_ACCEPTED_TIME, so both hold the
        // same instant as epoch milliseconds.
        long now = System.currentTimeMillis();
        consiaDb.getPropertyDao().setUserValue("APP_INSTALL_DATE", String.valueOf(now));

        batteryAppDb.getPropertyDao().setUserValue("SDA_FIRST_INSTALL_EULA_ACCEPTED", "TRUE");

        Util.setCalculatedIlmExit(batteryAppDb);

        // Store the accepted EULA version
        Util.setEULAAcceptedVersion(batteryAppDb, 2);

        // Start animation service and handler service.
        NotificationAnimationScheduler.getInstance(context).onScreenOn();

        // Set EULA accepted time
        batteryAppDb.getPropertyDao().setUserValue("EULA_ACCEPTED_TIME", String.valueOf(now));
        batteryAppDb.getPropertyDao().setUserValue("SDA_FIRST_INSTALL_TIMEZONE",
            SnapdragonSystemUtils.getCurrentTimeZone());

      } catch (Exception e) {
        logger.e("BootStrapper.BootStrapAppTask: Error starting app: " + e.getMessage(), e);
      } finally {
        // Releases run whether or not a write above failed.
        if (consiaDb != null) {
          consiaDb.release();
        }
        if (batteryAppDb != null) {
          batteryAppDb.release();
        }
      }

    }

  }

  /**
   * Loads the Consia and BE settings and starts their services.
   * 
   * @param context
   */
  private static void bootstrap(Context context) {
    // The battery database is opened first; if either getDb throws, the finally block releases
    // only the one obtained.
    ConsiaDatabase consiaDatabase = null;
    BatteryAppDatabase batteryDatabase = null;
    try {
      batteryDatabase = BatteryAppDatabaseFactory.getInstance().getDb();
      consiaDatabase = ConsiaDatabaseFactory.getInstance().getDb();

      Util.setCiidIfNeeded(batteryDatabase, context);

      // First use: load properties from the settings files
      logger.d("BootStrapper.bootstrapServices(): First time use. Inserting props from be_settings.xml");
      BESystemUpdateImpl beUpdate = new BESystemUpdateImpl();
      // Fills the battery database's property, app refresh info and sync-provider-to-app tables
      // from the settings file in one call.
      beUpdate.parseSettingsFileAndSave(context, batteryDatabase.getPropertyDao(), batteryDatabase.getAppRefreshInfoDao(),
          batteryDatabase.getAppRefreshSyncProviderToAppDao());

      logger.d("BootStrapper.bootstrapServices(): First time use. Inserting props from consia_settings.xml");
      ConsiaSystemUpdateImpl consiaUpdate = new ConsiaSystemUpdateImpl();
      consiaUpdate.parseSettingsFileAndSave(context, consiaDatabase.getPropertyDao(),
          consiaDatabase.getEventBlacklistDao());

      logger.d("BootStrapper.bootstrapServices(): bootstrapping services...");
      // Each enable flag is written before its INTERNAL_REBOOT broadcast, so a receiver reading
      // the property on that broadcast finds it already set.
      updateFirstTimeUse(batteryDatabase);
      consiaDatabase.getPropertyDao().setUserValue("APP_ON", "TRUE");
      context.sendBroadcast(new Intent("com.solmero.consia.intent.action.INTERNAL_REBOOT"));
      // BE global enable prop
      batteryDatabase.getPropertyDao().setUserValue("GLOBAL_ENABLED", "TRUE");
      context.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.INTERNAL_REBOOT"));
      // Stored in the key-value store, not the property store, as a decimal string of epoch
      // milliseconds.
      batteryDatabase.getKeyValueDao().setValue("SDA_LAST_SERVICES_SCHEDULE_TIME",
          System.currentTimeMillis() + "");
      batteryDatabase.getKeyValueDao().setValue("WHATS_NEW_APP_VERSION",
          String.valueOf(SnapdragonSystemUtils.getMyVersion(context)));

      // Set the ML QFF version
      consiaDatabase.getPropertyDao().setUserValue("ML_QFF_VERSION",
          String.valueOf(10));
    } catch (Exception e) {
      logger.e("BootStrapper.bootstrapServices(): Failed to start Consia and BE services", e);
    } finally {
      if (consiaDatabase != null) {
        consiaDatabase.release();
      }
      if (batteryDatabase != null) {
        batteryDatabase.release();
      }
    }
  }

  /**
   * Marks first-time use as done.
   */
  public static void updateFirstTimeUse(BatteryAppDatabase database) {
    // Failures are logged at debug level and not rethrown, so FIRST_TIME_USE stays unchanged and
    // the caller carries on.
    try {
      database.getKeyValueDao().setValue("FIRST_TIME_USE", "FALSE");
    } catch (Exception e) {
      logger.d("BootStrapper.updateFirstTimeUse(): Error: " + e.getMessage());
    }
  }

  /**
   * Gets the context's injector so that RoboGuice is initialised.
   */
  public static void initRoboGuice(Context context) {
    // The ContextScope returned is discarded; the call is made for the side effect of building the
    // context's injector.
    RoboGuice.getInjector(context).getInstance(ContextScope.class);
  }

}
