/*
 * Starts the app process: registers the screen receivers, creates Consia and then BE, installs the
 * uncaught exception handler, observes the location providers setting, subscribes an
 * EventBusListener, inserts missing default stats and records whether the system service APK is
 * present. Each start step is timed with Guava Stopwatches and logged. BE's log-to-file flag is
 * read from the Consia database between the two create calls. Display metrics are held in a static
 * cache shared by all callers.
 */
package com.solmero.snapdragon.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;

import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.UncaughtExceptionHandler;
import com.solmero.consia.battery.app.BatteryApp;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.receivers.InactivityShutdownReceiver;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.data.stats.DefaultKeyValues;
import com.solmero.snapdragon.app.receivers.SBGScreenStateReceiver;
import com.solmero.snapdragon.app.system.api.client.BatteryGuruSystemAPIFactory;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Application object: starts Consia and BE, and registers the receivers and observers the app needs.
 */
public class SnapdragonApplication extends Application {

  public static final String LOG_TAG = "SNAPDRAGON";

  /**
   * Filled on the first getDisplayMetrics call and never refreshed, so later calls ignore their
   * resources argument and return the first metrics, even after a configuration change.
   */
  private static DisplayMetrics displayMetrics;

  public static String glVendor;
  public static String glRenderer;

  @Override
  public void onCreate() {
    super.onCreate();
    // Covers the whole of onCreate and is never stopped, so the final log reads the running total.
    final Stopwatch initStopWatch = new Stopwatch().start();

    IntentFilter screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    registerReceiver(new SBGScreenStateReceiver(), screenFilter);

    IntentFilter screenOnIntentFilter = new IntentFilter();
    screenOnIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
    // A separate filter limits InactivityShutdownReceiver to screen-on events, while
    // SBGScreenStateReceiver receives both screen on and screen off.
    registerReceiver(new InactivityShutdownReceiver(), screenOnIntentFilter);

    Log.d(LOG_TAG, "Starting Consia...");
    Stopwatch consiaStopwatch = new Stopwatch().start();
    ConsiaApplication.create(getApplicationContext(), false);
    consiaStopwatch.stop();
    Log.d(LOG_TAG, "Starting Consia...Finished. Took: " + consiaStopwatch.elapsed(TimeUnit.MILLISECONDS)
        + "ms");

    Log.d(LOG_TAG, "Starting BE...");
    Stopwatch batteryStopwatch = new Stopwatch().start();
    // The shouldLogToFile argument opens the Consia database, so it is evaluated after
    // ConsiaApplication.create and before BatteryApp.create starts.
    BatteryApp.create(getApplicationContext(), LOG_TAG, shouldLogToFile());
    batteryStopwatch.stop();
    Log.d(LOG_TAG, "Starting BE...Finished. Took: " + batteryStopwatch.elapsed(TimeUnit.MILLISECONDS)
        + "ms");

    UncaughtExceptionHandler handler = UncaughtExceptionHandler.getInstance();
    // Installed only after both modules start, so exceptions thrown during their creation happen
    // before this handler is in place.
    handler.init(this, LoggerFactory.getLogger());

    // Observe changes to the allowed location providers setting
    ContentResolver resolver = getContentResolver();
    // The Handler is created on the thread running onCreate, the main thread, so onChange is
    // delivered there.
    ContentObserver locationSettingsObserver = new LocationSettingsChangedObserver(new Handler());
    // Passing true for notifyForDescendants makes changes to child URIs of the setting trigger
    // onChange too.
    resolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), true,
        locationSettingsObserver);

    registerLocationListener();

    DefaultKeyValues.insertMissingDefaultStats();

    forceMenuInActionBar();

    checkSystemServiceInstalled();

    Log.d(LOG_TAG, "Initialisation of SBG application completed in: "
        + initStopWatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
  }

  // Display metrics are cached after the first call
  public static DisplayMetrics getDisplayMetrics(Resources resources) {
    if (displayMetrics == null) {
      displayMetrics = resources.getDisplayMetrics();
    }
    return displayMetrics;
  }

  private static boolean shouldLogToFile() {
    boolean shouldLogToFile = false;
    // The database is released in finally even when the read fails; a PersistenceException leaves
    // the result false, so file logging stays off.
    ConsiaDatabase database = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      shouldLogToFile = database.getPropertyDao().getBooleanValue("LOG_TO_FILE");
    } catch (PersistenceException pe) {
      Log.e(LOG_TAG, "Problem checking log to file property", pe);
    } finally {
      database.release();
    }
    return shouldLogToFile;
  }

  /**
   * Checks whether the system service is installed and stores the result as a property.
   */
  private void checkSystemServiceInstalled() {

    boolean systemServiceInstalled = BatteryGuruSystemAPIFactory.isSystemServiceApkInstalled(this);
    BatteryAppDatabase db = null;

    try {
      db = BatteryAppDatabaseFactory.getInstance().getDb();
      // String.valueOf stores the flag as "true" or "false".
      db.getPropertyDao().setUserValue("SDA_SYSTEM_SERVICE_AVAILABLE", String.valueOf(systemServiceInstalled));
    } catch (Exception e) {
      // A failed write is logged at debug level and startup continues; the log line below still
      // reports the detected value.
      Log.d(LOG_TAG, "SnapdragonApplication: Error setting prop: SDA_SYSTEM_SERVICE_AVAILABLE", e);
    } finally {
      if (db != null) {
        db.release();
      }
    }

    Log.d(LOG_TAG, "SnapdragonApplication.checkSystemServiceInstalled(): "
        + (systemServiceInstalled ? "YES" : "NO"));
  }

  /**
   * Forces the overflow menu into the action bar by clearing the permanent menu key flag.
   */
  private void forceMenuInActionBar() {
    try {
      ViewConfiguration config = ViewConfiguration.get(this);
      // getDeclaredField throws NoSuchFieldException when the field is absent; the catch below
      // logs it and the menu key behaviour stays as it was.
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if (menuKeyField != null) {
        menuKeyField.setAccessible(true);
        // With the flag false the framework treats the device as having no hardware menu key, so
        // the overflow menu is shown in the action bar.
        menuKeyField.setBoolean(config, false);
      }
    } catch (Exception ex) {
      LoggerFactory.getLogger().e("SnapdragonApplication: error in forceMenuOverflow.", ex);
    }
  }

  /**
   * Registers a listener for context change events on the EventBus.
   */
  private void registerLocationListener() {
    Injector defaultInjector = RoboGuice.getBaseApplicationInjector(this);
    EventBus eventBus = defaultInjector.getInstance(EventBus.class);
    // The listener receives this Application as its context, so its handlers work with the
    // application context.
    EventBusListener listener = new EventBusListener(this);
    eventBus.register(listener);
    Log.d(LOG_TAG, "Registered (" + listener + ") to receive event notifications from EventBus: " + eventBus);
  }

  /**
   * Updates the ongoing notification when Google location services are disabled.
   */
  final private class LocationSettingsChangedObserver extends ContentObserver {

    /**
     * @param handler
     */
    LocationSettingsChangedObserver(Handler handler) {
      super(handler);
    }

    @Override
    public boolean deliverSelfNotifications() {
      // Returning true lets changes this app itself makes to the setting also reach onChange.
      return true;
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // The broadcast is sent only when Google location services are off; turning them back on
      // sends no update from this observer.
      if (!NetworkUtils.isGoogleLocationServicesEnabled(SnapdragonApplication.this)) {
        sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));
      }
    }
  }

}
