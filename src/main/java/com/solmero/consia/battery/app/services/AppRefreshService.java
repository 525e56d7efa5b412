/*
 * Runs one pass of the app-refresh engine on a wakeful worker. doWakefulWork stops early in
 * airplane mode, then checks network, roaming, the user's RBD_GLOBAL override and location
 * settings, and only when all pass does it open the API and call handleAppRefresh.
 * handleAppRefresh either runs an expensive super run or reads stored app refresh states,
 * depending on a saved reload time and interval. It then hands an engine built over those states
 * to AppRefreshHandler. Each helper that takes the database from BatteryAppDatabaseFactory
 * releases it in a finally block, and failures are logged rather than rethrown.
 */
package com.solmero.consia.battery.app.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.handlers.apprefresh.AppRefreshHandler;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshHandlerImpl;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshSuperRunImpl;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.GlobalSyncManager;
import com.solmero.consia.battery.app.sync.SyncManagerFactory;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshSuperRun;
import com.solmero.consia.battery.engine.apprefresh.impl.AppRefreshEngineImpl;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaNotAvailableException;
import com.solmero.consia.data.cache.SingleItemCache;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.learning.LearningModeAuthority;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;

import java.util.Collection;

public class AppRefreshService extends RoboWakefulIntentService {
  private static final Logger logger = LoggerFactory.getLogger();
  /**
   * Boolean intent extra read in doWakefulWork; when absent it counts as false, and the value is
   * passed unchanged to the handler.
   */
  public static final String EXTRA_REPRIEVE_APPS = "REPRIEVE_APPS";
  /**
   * Supplies the same AppSyncManager to each run; its provider info is cleared before every pass.
   */
  @Inject
  private SingleItemCache<AppSyncManager> appSyncManagerCache;
  /**
   * Passed unresolved to the engine, which decides when to obtain the authority.
   */
  @Inject
  private Provider<LearningModeAuthority> learningModeAuthorityProvider;

  public AppRefreshService() {
    super("AppRefreshService");
  }
  /**
   * uploadDate is used only as the log date of BE log rows written when a run fails.
   */
  @Override
  public void doWakefulWork(Intent intent, long uploadDate) {
    logger.i("AppRefreshService.doWakefulWork: service starts");

    // Returns before the database is taken, so this path needs no release.
    if (Scheduler.cancelServicesIfAirplaneModeEncountered(this)) {
      logger.i("AppRefreshService.doWakefulWork: BE services cancelled as in airplane mode now.");
      return;
    } else {
      logger.i("AppRefreshService.doWakefulWork: passed airplane mode check.");
    }

    BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
    // Stays null whenever the engine is skipped or the API cannot be obtained, and is still handed
    // to close in the finally block.
    ConsiaAPI consiaAPI = null;
    try {

      boolean runEngine = true;
      
      // The gates are checked in order and the first failing one decides; for example, with Wi-Fi
      // and mobile both off, roaming and location are never queried. The roaming, override and
      // location helpers each take and release the database themselves while this method still
      // holds it.
      if (!isWifiEnabled() && !isMobileDataEnabled()) {
        logger.i("AppRefreshService.doWakefulWork: Wifi and Mobile data are disabled. AR Engine will not run.");
        runEngine = false;
      } else if (isConnectedAndRoaming()) {
        logger.i("AppRefreshService.doWakefulWork: Device is on 3g and is roaming. AR Engine will not run.");
        runEngine = false;
      } else if (isOnMobileDataAnRBDUserOverride()) {
        logger.i("AppRefreshService.doWakefulWork: Device is on 3G and RBD was overridden by user. AR Engine will " +
            "not run.");
        runEngine = false;
      } else if (!runAppRefreshEngineBasedOnLocation()) {
        logger.i("AppRefreshService.doWakefulWork: not running, Google's location service is disabled. AR Engine " +
            "will not run.");
        runEngine = false;
      }

      if (runEngine) {
        logger.i("AppRefreshService.doWakefulWork: handling app refresh");
        consiaAPI = ConsiaAPIUtil.getConsiaAPI(this);
        AppSyncManager appSyncManager = appSyncManagerCache.get();
        // Called before the handler runs, so provider info cached by an earlier pass is not
        // reused.
        appSyncManager.clearCachedProvidersInfo();
        boolean reprieveApps = intent.getBooleanExtra(EXTRA_REPRIEVE_APPS, false);
        handleAppRefresh(getApplicationContext(), consiaAPI, db, appSyncManager, reprieveApps);
      }
    } catch (ConsiaNotAvailableException e) {
      logger.i("AppRefreshService.doWakefulWork: Consia service is not available, skiping current iteration of App engine");
      // The detail is "E:" plus the exception message, so an exception without a message is stored
      // as "E:null".
      insertBELog(db, uploadDate, "AppRefreshService", "Exception:ConsiaNotAvailable", "BE", "E:"+e.getMessage());
    } catch (Exception e) {
      logger.e("AppRefreshService.doWakefulWork error:", e);
      insertBELog(db, uploadDate, "AppRefreshService", "Exception:doWakefulWork", "BE", "E:"+e.getMessage());
    } finally {
      // Runs on every path out of the try, including skipped runs and both catch branches.
      BatteryAppDatabaseFactory.getInstance().release();
      ConsiaAPIUtil.close(consiaAPI);
    }
    logger.i("AppRefreshService.doWakefulWork: service finish.");
  }

  @Override
  public IBinder onBind(Intent intent) {
      return null;
  }

  /**
   * Swallows its own failures, because it is called from doWakefulWork's catch blocks and must not
   * throw out of them.
   */
  private void insertBELog(BatteryAppDatabase db, long uploadDate, String action, String actionRef, String actor, String detail) {
    try {
      BELogEntity beLogEntity = new BELogEntity();
      beLogEntity.setAction(action);
      beLogEntity.setActionRef(actionRef);
      beLogEntity.setActor(actor);
      beLogEntity.setDetail(detail);
      beLogEntity.setLogDate(uploadDate);
      db.getBELogDao().create(beLogEntity);
    } catch (Exception e) {
      logger.e("AppRefreshService.insertBELog error.", e);
    }
  }

  // The engine runs when the location capability setting is forced off, when it is auto-detected
  // and the device is not capable, or when location services are available and enabled.
  private boolean runAppRefreshEngineBasedOnLocation() {
    try {
      BatteryAppDatabase db = BatteryAppDatabaseFactory
          .getInstance().getDb();
      // AUTO is the default when the property is not stored.
      GoogleLocationServicesCapableType googleLocationServicesCapableType = db.
          getPropertyDao().getEnumValue(GoogleLocationServicesCapableType.class,
          "GOOGLE_LOCATION_SERVICES_CAPABLE", GoogleLocationServicesCapableType.AUTO);

      // Outcome table: FALSE runs; AUTO with an incapable device runs; TRUE runs only if location
      // services are enabled; AUTO runs only if the device is capable and location services are
      // enabled. Example: AUTO on a capable device with location services disabled misses all four
      // branches and returns false.
      if (googleLocationServicesCapableType.equals(GoogleLocationServicesCapableType.FALSE)) {
        return true;
      } else if (googleLocationServicesCapableType.equals(GoogleLocationServicesCapableType.AUTO)
          && !NetworkUtils.isGoogleLocationServicesCapable(this)) {
        return true;
      } else if (googleLocationServicesCapableType.equals(GoogleLocationServicesCapableType.TRUE)
          && NetworkUtils.isGoogleLocationServicesEnabled(this)) {
        return true;
      } else if (googleLocationServicesCapableType.equals(GoogleLocationServicesCapableType.AUTO)
          && NetworkUtils.isGoogleLocationServicesCapable(this)
          && NetworkUtils.isGoogleLocationServicesEnabled(this)) {
        return true;
      } else {
        return false;
      }
    } catch (PersistenceException e) {
      logger.d("AppRefreshService.runAppRefreshEngineBasedOnLocation: error", e);
    } finally {
      // Runs after each return inside the try as well as after the catch.
      BatteryAppDatabaseFactory
          .getInstance().release();
    }
    // Reached only after a PersistenceException, so a read failure blocks the engine.
    return false;
  }

  /**
   * Every exception, including one from the super run, is logged and dropped here, so
   * doWakefulWork never learns that handling failed.
   */
  private void handleAppRefresh(Context context,
                                  ConsiaAPI consiaAPI,
                                  BatteryAppDatabase db,
                                  AppSyncManager appSyncManager,
                                  boolean reprieveApps) {
    try {

      AppRefreshHandler appRefreshHandler = AppRefreshHandlerImpl.getInstance();

      GlobalSyncManager globalSyncManager = SyncManagerFactory.createGlobalSyncManager(context, db);
      AppRefreshSuperRun appRefreshSuperRun =
        new AppRefreshSuperRunImpl(context, db, appSyncManager, true);

      Collection<AppRefreshStateEntity> appRefreshes = Lists.newArrayList();

      // check if its time to get an Update App Refresh State
      long currentTime = System.currentTimeMillis();

      // Reload decision, e.g. last reload 1,000,000, interval 3,600,000, now 4,700,000: the
      // difference 3,700,000 reaches the interval, so the super run executes. An interval of 0
      // forces a super run whenever the clock has not gone back, and a clock set back makes the
      // difference negative and keeps the stored states in use.
      long lastReloadTime = db.getKeyValueDao().getLongValue("LAST_RELOAD_APPREFRESHSTATE_TIME");
      long reloadInterval = db.getPropertyDao().getLongValue("RELOAD_APPREFRESHSTATE_INTERVAL");

      if ((currentTime - lastReloadTime) >= reloadInterval) {
        logger.i("AppRefreshService.handleAppRefresh: time to execute super run. (may be expensive");
        Collection<AppRefreshStateEntity> altAppRefreshes = appRefreshSuperRun.execute();
        appRefreshes.addAll(altAppRefreshes);
        // The timestamp is saved only after execute returns, so a failed super run is retried on
        // the next pass.
        db.getKeyValueDao().setValue("LAST_RELOAD_APPREFRESHSTATE_TIME",
                                     String.valueOf(currentTime));

      } else {
        Collection<AppRefreshStateEntity> cachedAppRefreshStates = db.getAppRefreshStateDao().get();
        appRefreshes.addAll(cachedAppRefreshStates);
        logger.i("AppRefreshService.handleAppRefresh: NOT time to do super run. App records may be slightly stale.");
      }

      // A new engine is built for each pass over whichever collection was gathered above.
      AppRefreshEngineImpl appRefreshEngine =
          new AppRefreshEngineImpl(consiaAPI, db.getPropertyDao(),
              appRefreshes, learningModeAuthorityProvider);

      appRefreshHandler.handleAppRefresh(appSyncManager, globalSyncManager, appRefreshEngine, consiaAPI, reprieveApps);
    } catch (Exception e) {
      logger.e("AppRefreshService.handleAppRefresh error:", e);
    }
  }

  /**
   * Reports whether the Wi-Fi radio is switched on, not whether it is connected; a null manager
   * would throw here and end up in doWakefulWork's generic catch.
   */
  private boolean isWifiEnabled() {
    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    return wifiManager.isWifiEnabled();
  }

  /**
   * Counts mobile data as enabled when the mobile network is connected or connecting; any error or
   * missing manager or network info yields false.
   */
  private boolean isMobileDataEnabled() {
    logger.d("AppRefreshService.isMobileDataEnabled: Checking if Mobile Data is enabled.");
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isMobileDataAvailable = false;
    try {
      if (connectivityManager != null) {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
          isMobileDataAvailable = networkInfo.isConnectedOrConnecting();
        }
      }
    } catch (Exception e) {
      logger.e("AppRefreshService.isMobileDataEnabled error", e);
    }

    logger.d("AppRefreshService.isMobileDataEnabled: Mobile data Enabled? %b", isMobileDataAvailable);
    return isMobileDataAvailable;
  }

  /**
   * Returns false without checking the network when AR_MOBILE_DATA_DISABLE_WHEN_ROAMING is false,
   * and also on a read failure.
   */
  private boolean isConnectedAndRoaming() {
    logger.d("AppRefreshService.isConnectedAndRoaming: Checking if connected and roaming.");
    boolean isConnectedAndRoaming = false;
    BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
    try {
      boolean roamingDisable = db.getPropertyDao().getBooleanValue("AR_MOBILE_DATA_DISABLE_WHEN_ROAMING");
      if (!roamingDisable) {
        logger.d("AppRefreshService.isConnectedAndRoaming: Checking roaming for AR has been disabled.");
      } else {
        // Short-circuits, so roaming is read only when mobile data is fully connected.
        isConnectedAndRoaming = isMobileDataConnected() && isRoaming();
        logger.d("AppRefreshService.isConnectedAndRoaming: Connected and roaming? %b", isConnectedAndRoaming);
      }
    } catch (PersistenceException e) {
      logger.d("AppRefreshService.isConnectedAndRoaming: error", e);
      isConnectedAndRoaming = false;
    } finally {
      if (db != null) {
        // Releases through the database handle, unlike the other helpers, which release through
        // the factory.
        db.release();
      }
    }
    return isConnectedAndRoaming;
  }

  /**
   * Reads the roaming flag of the mobile network only; errors or missing info give false.
   */
  private boolean isRoaming() {
    logger.d("AppRefreshService.isRoaming: Checking for roaming.");
    boolean isRoaming = false;
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager != null) {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
          isRoaming = networkInfo.isRoaming();
        }
      }
    } catch (Exception e) {
      logger.e("AppRefreshService.isRoaming error", e);
    }
    logger.d("AppRefreshService.isRoaming: Roaming? %b", isRoaming);
    return isRoaming;
  }

  /**
   * Stricter than isMobileDataEnabled: a mobile network that is still connecting passes that check
   * but yields false here.
   */
  private boolean isMobileDataConnected() {
    logger.d("AppRefreshService.isMobileDataConnected: Checking if Mobile Data is connected.");

    boolean isMobileDataConnected = false;
    if (isMobileDataEnabled()) {
      try {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
          NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          if (networkInfo != null) {
            isMobileDataConnected = networkInfo.isConnected();
          }
        }
      } catch (Exception e) {
        logger.e("AppRefreshService.isMobileDataConnected error", e);
      }
      logger.d("AppRefreshService.isMobileDataConnected: Mobile data connected? %b", isMobileDataConnected);
    }


    return isMobileDataConnected;
  }

  /**
   * Applies whenever mobile data is connected or connecting, even if Wi-Fi is also on, so a user
   * override of RBD_GLOBAL then skips the engine.
   */
  private boolean isOnMobileDataAnRBDUserOverride() {
    boolean isOnMobileDataAnRBDUserOverride = false;



    if(isMobileDataEnabled()){
      logger.d("AppRefreshService.isOnMobileDataAnRBDUserOverride: mobile data enabled");
      isOnMobileDataAnRBDUserOverride= isUserOverridingRbdGlobal();
      logger.d("AppRefreshService.isOnMobileDataAnRBDUserOverride: isUserOverridingRbdGlobal -> %b",isOnMobileDataAnRBDUserOverride);
    }

    return isOnMobileDataAnRBDUserOverride;

  }

  /**
   * A missing RBD_GLOBAL row makes getByFeature's result null, which throws; the catch turns that,
   * like any other error, into false.
   */
  private static boolean isUserOverridingRbdGlobal() {
    boolean result = false;;

    try{
      boolean isUserControl = BatteryAppDatabaseFactory.getInstance().
        getDb().getGlobalRefreshStateDao().getByFeature("RBD_GLOBAL").isUserControl();
      logger.d("AppRefreshService.isUserOverridingRbdGlobal:  isUserControl(): %b", isUserControl);
      if(!isUserControl){
        result = false;
      } else{
        result = true;
      }
    } catch (Exception e){
      logger.e("AppRefreshService.isUserOverridingRbdGlobal error", e);
      result =  false;
    } finally {
      BatteryAppDatabaseFactory.getInstance().release();
    }

    return result;

  }


}
