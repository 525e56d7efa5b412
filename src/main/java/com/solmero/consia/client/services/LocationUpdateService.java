package com.solmero.consia.client.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.NetworkUtils;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.LocationDebug;
import com.solmero.consia.location.LocationTimeLineManager;
import com.solmero.consia.location.PlaceManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;

import java.util.concurrent.TimeUnit;

/**
 * Handles location updates delivered by Android. When no update arrives, a recent cached fix
 * may be used instead. The fix (or the lack of one) is recorded in the location timeline, the
 * polling schedule is adjusted and observers are notified of location availability changes.
 */
public class LocationUpdateService extends RoboWakefulIntentService {

  public static final String EXTRA_ANDROID_LOCATION="EXTRA_ANDROID_LOCATION";
  public static final int ALARM_TYPE= 0;
  private static final Logger logger = LoggerFactory.getLogger();

  @Inject private EventBus eventBus;
  @Inject private LocationTimeLineManager locationTimeLineManager;
  @Inject private PlaceManager placeManager;
  @Inject private DeviceStatus deviceStatus;
  @Inject private Scheduler scheduler;

  public LocationUpdateService() {
    super("LocationUpdateService");
  }

  @Override
  public void doWakefulWork(Intent intent, long currentTime) {
    Optional<LatLng> location = getLocation(intent, currentTime);
    if(location.isPresent()){
      logger.d("LocationUpdateService: using location: %s",location);
      // The third argument is false for a fix taken from the cache, so the timeline can tell a
      // reused position from a fresh one.
      locationTimeLineManager.updateForFix(location.get(), 1L, !location.get().isCached(), currentTime);
      LocationDebug.logCountStats("LocationFixCount");
      locationAvailable(location.get(), currentTime);
    } else {
      logger.d("LocationUpdateService: location retrieval must have timed out.");
      LocationDebug.logCountStats("LocationTimeOutCount");
      // A timeout with no usable cached fix changes the timeline, polling and availability only
      // once the current place visit has passed the threshold. Shorter gaps leave everything as it
      // was.
      if (isLongTimeInUnknownPlace(currentTime)) {
        locationTimeLineManager.updateForNoFix(currentTime);
        locationUnavailable(currentTime);
      }
    }
  }

  /**
   * Determine of LocationService has been in the unknown place for over threshold mins.
   * @param currentTime  current system time in milli seconds
   * @return true if the current place visit has lasted longer than the threshold
   */
  private boolean isLongTimeInUnknownPlace(long currentTime) {
    // The property is in minutes and is converted to ms. If the property read throws
    // PersistenceException, 20 minutes (1,200,000 ms) is used.
    final long timeoutDuration = TimeUnit.MILLISECONDS.convert(getLongProperty("LOCATION_SERVICE_AVAILABILITY_TIMEOUT_MINS", 20), TimeUnit.MINUTES);
    //Location service in Unknown place visit for longer than threshold
    long placeVisitDuration = placeManager.getCurrentPlaceVisitStartTime();
    // The comparison is strict. A visit that started exactly 1,200,000 ms ago with the default
    // threshold does not count as timed out.
    boolean timeOut = currentTime - placeVisitDuration > timeoutDuration;
    if (timeOut) {
      logger.d("LocationUpdateService.isLongTimeInUnknownPlace true. %s ms in unknown place.",
              currentTime - placeVisitDuration);
    }
    return timeOut;
  }

  private Optional<LatLng> getLocation(Intent intent, long currentTime) {
    Optional<Location> optLocation = getLocationFromIntent(intent, currentTime);
    if(optLocation.isPresent()){
      logger.d("LocationUpdateService: Location received from android lat:%f, lng:%f",optLocation.get().getLatitude(),optLocation.get().getLongitude());
      return Optional.of(createLatLngFromLocation(optLocation.get()));
    } else {
      logger.d("LocationUpdateService: location retrieval must have timed out, will check cache for a valid fix.");
      return getCurrentLatLngFromCache();
    }
  }

  private Optional<LatLng> getCurrentLatLngFromCache() {
    LatLng latLng = placeManager.getCurrentLatLng();
    logger.d("LocationUpdateService: Using recent location from PlaceManager:%s", latLng);
    // This call also advances or resets the stored consecutive no-fix count, so it must run once
    // per timeout.
    if(useCachedFixInsteadOfTimeout(latLng)){
      // marks the fix as taken from the cache
      latLng.setCellID(-9997);
      return Optional.of(latLng);
    } else {
      return Optional.absent();
    }
  }

  private static Optional<Location> getLocationFromIntent(Intent intent, long currentTime){
    // In test mode the intent extra is ignored entirely. A missing extra gives absent, which leads
    // to the cache check.
    return LocationDebug.isLocationTestModeEnabled()
      ?LocationDebug.getTestLocation(currentTime)
      :Optional.fromNullable((Location) intent.getParcelableExtra(EXTRA_ANDROID_LOCATION));
  }

  /**
   * No usable location for a long time.
   * Switch polling to a moderate interval & then notify observers.
   */
  private void locationUnavailable(long currentTime){
    logger.d("LocationUpdateService: location retrieval timed out & there is no longer a valid " +
            "cached location. Switching location polling to a moderate interval");
    //Location is unavailable, switch polling to the moderate interval
    reschedulePollingFrequency(currentTime, "LOCATION_SERVICE_MODE_MODERATE");
    notifyInterestedParties(AppEnums.ContextChange.LOCATION_UNAVAILABLE);
    LocationDebug.checkStaleLocationNotification(this, currentTime, false);
  }

  /**
   * Got a location.
   * Reschedule polling & then notify observers.
   */
  private void locationAvailable(LatLng latLng, long currentTime) {
    // Polling uses the frequent mode for a cached position, since a real fix is still wanted soon.
    if (latLng.isCached()) {
      //If it is a cached lat lng, do frequent polling
      reschedulePollingFrequency(currentTime, "LOCATION_SERVICE_MODE_FREQUENT");
    } else {
      //New lat lng, decide it is do infrequent or frequent
      reschedulePolling(currentTime);
    }
    notifyInterestedParties(AppEnums.ContextChange.LOCATION_AVAILABLE);
    LocationDebug.checkStaleLocationNotification(this, currentTime, true);
  }

  private void notifyInterestedParties(AppEnums.ContextChange availability) {
    // Only a change from the availability reported by PlaceManager is posted, so repeated timeouts
    // or fixes do not flood observers.
    if(placeManager.getAndroidLocationAvailability()!=availability){
      logger.i("LocationUpdateService: notifying observers of location availability status: " + availability);
      eventBus.post(availability);
    }
  }

  /**
   * A PersistenceException falls back to the default, and other exceptions propagate. The db is
   * released even when the read throws.
   */
  private static long getLongProperty(String key, int defaultValue) {
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      return db.getPropertyDao().getLongValue(key);
    } catch (PersistenceException e) {
      return defaultValue;
    } finally {
      if (db != null) {
        db.release();
      }
    }
  }

  /*
   * Chooses the polling mode for a new fix: infrequent when connected to wifi, moderate when
   * the device has been stationary, otherwise frequent.
   */
  private void reschedulePolling(long currentTime) {
    logger.d("LocationUpdateService.scheduleInfrequentPolling: attempt to change LocationService polling schedule mode.");

    // Wifi is checked first, so a wifi connection selects infrequent polling even when the device
    // is stationary.
    if (isConnectedToWifi() ) {
      reschedulePollingFrequency(currentTime, "LOCATION_SERVICE_MODE_INFREQUENT");
      return;
    }

    if (isStationary(currentTime)) {
      reschedulePollingFrequency(currentTime, "LOCATION_SERVICE_MODE_MODERATE");
      return;
    }
    reschedulePollingFrequency(currentTime, "LOCATION_SERVICE_MODE_FREQUENT");
  }

  //Reschedules the polling alarm if the given mode differs from the stored one
  private void reschedulePollingFrequency(long currentTime, String timeMode) {
    try {
      ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
      String oldTimeMode = db.getKeyValueDao().getStringValue("LOCATION_SERVICE_ALARM_MODE");
      // An unchanged mode skips the scheduler, so repeated calls with the same mode leave the
      // existing alarm untouched.
      if (timeMode.equals(oldTimeMode)) {
        logger.d("LocationUpdateService.reschedulePollingFrequency: LocationService polling remains on schedule mode:%s", timeMode);
      } else {
        scheduler.scheduleLocationService(this, timeMode);
        logger.d("LocationUpdateService.reschedulePollingFrequency: LocationService polling is set to schedule mode:%s", timeMode);
      }
      db.getKeyValueDao().setValue("LOCATION_WIFI_CONNECTED_TIME", String.valueOf(currentTime));
    } catch (Exception e) {
      logger.e("LocationUpdateService.reschedulePollingFrequency: Error " + e.getMessage(), e);
    } finally {
      // This pairs with getDb above and runs even when the lookup throws.
      ConsiaDatabaseFactory.getInstance().release();
    }
  }

  /**
   * Reports true if the device is connected to wifi
   * @return true if connected to wifi; otherwise false
   */
  private boolean isConnectedToWifi() {
    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    boolean isConnected = false;
    // getNetworkInfo can return null when there is no wifi network type, and that is treated as
    // not connected.
    if (info != null && info.isConnected()) {
      isConnected = true;
    }
    logger.d("LocationUpdateService: isConnectedToWifi:%b",isConnected);
    return isConnected;
  }

 /**
  * Reports true if user is spending a long time in a Grid
  * @param currentTime  current system time in milli seconds
  * @return true if stationary; otherwise false
  */
  private boolean isStationary(long currentTime) {
    boolean tooStationary = false;
    try {
      ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
      Grid currentGrid = placeManager.getCurrentGrid();
      // A null or UNKNOWN grid skips the lookup and reports not stationary.
      if (currentGrid != null && !currentGrid.equals(Grid.UNKNOWN)) {
        GridEntity gridEntity = db.getGridDao().get(currentGrid.getId());
        if (gridEntity != null && !gridEntity.equals(Grid.UNKNOWN)) {
          long timeStayedOnGrid = currentTime - gridEntity.getMostRecentVisitDate();
          // The threshold is compared directly with a millisecond difference, so it must be stored
          // in ms. Example: the last visit began 3 h ago (10,800,000) and the threshold is
          // 7,200,000, so the device is stationary.
          long thresholdStayTime = db.getPropertyDao().getLongValue("LOCATION_SERVICE_STATIONARY_DURATION");
          tooStationary =  timeStayedOnGrid > thresholdStayTime;
          logger.d("LocationUpdateService: stationary time:%d, and allowed stationary time:%d",
                   timeStayedOnGrid, thresholdStayTime);
        }
      }
    } catch (Exception e) {
      logger.e("LocationUpdateService.isStationary: Error " + e.getMessage(), e);
    } finally {
      ConsiaDatabaseFactory.getInstance().release();
    }
    logger.d("LocationUpdateService.isStationary:%b", tooStationary);
    return tooStationary;
  }


  private LatLng createLatLngFromLocation(Location loc) {
    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
    latLng.setAccuracy(loc.getAccuracy());
    // Wifi state comes from DeviceStatus, not from the Location.
    latLng.setHasWifiConnectivity(deviceStatus.isWifiConnected());
    latLng.setTime(loc.getTime());
    latLng.setDetail(loc.getProvider());
    latLng.setCellID(NetworkUtils.getCellID(this));
    latLng.setNetworkType(NetworkUtils.getNetworkType(logger, this));
    return latLng;
  }

  /**
   * Decides whether the cached LatLng may stand in for a timed out fix. Consecutive uses are
   * counted until the configured tolerance is reached, after which the count is reset.
   * @param latLng the cached location
   * @return true if the cached location should be used
   */
  private static boolean useCachedFixInsteadOfTimeout(LatLng latLng){
    boolean use=false;
    try{
      ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
      // Null or UNKNOWN returns before the count is read or written. The release in finally still
      // runs.
      if(latLng==null || latLng.equals(LatLng.UNKNOWN)){
        return false;
      }
      long tolerance = db.getPropertyDao().getLongValue("LOCATION_SERVICE_CONSEC_NO_FIX_TOLERANCE");
      int numConsecutiveNoFix =db.getKeyValueDao().getIntValue("LOCATION_CONSECUTIVE_NO_FIX_COUNT");
      // Example with tolerance 3, starting from -1: the next timeouts store 1, 2 and 3 and use the
      // cache. The fourth finds 3 == 3, returns false and stores -1, and the cycle restarts at 1.
      if(numConsecutiveNoFix==tolerance){
        logger.d("LocationUpdateService.useCachedFixInstead exceeded LOCATION_SERVICE_CONSEC_NO_FIX_TOLERANCE(%d == %d), using UNKNOWN",
                numConsecutiveNoFix,tolerance);
        numConsecutiveNoFix = -1;
      } else {
        // -1 marks a reset, so the first use after a reset counts as 1.
        numConsecutiveNoFix = numConsecutiveNoFix==-1 ? 1 : ++numConsecutiveNoFix;
        use = true;
        logger.d("LocationUpdateService.useCachedFixInstead have not exceeded tolerance(%d < %d), using previously saved location from db: %s",
                numConsecutiveNoFix,tolerance,latLng);
      }
      db.getKeyValueDao().setValue("LOCATION_CONSECUTIVE_NO_FIX_COUNT", String.valueOf(numConsecutiveNoFix));
    }catch(Exception e){
      // Any error returns false, and the count may be left unwritten.
      logger.e("LocationUpdateService.useCachedFixInstead error.",e);
    }finally {
      ConsiaDatabaseFactory.getInstance().release();
    }
    return use;
  }
}
