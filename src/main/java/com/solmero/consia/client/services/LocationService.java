/*
 * Obtains a fresh network location for the location timeline on each wakeful run. In airplane mode
 * it cancels the location services, and when network location is not allowed in system settings it
 * does nothing. A run flagged as a wifi disconnect only backfills the timeline and may switch
 * polling to the frequent schedule. A normal run backfills and then requests one update, and both
 * the result and the timeout go to LocationUpdateServiceReceiver. Backfilling turns the time since
 * a stored wifi-connect timestamp into a count of missed fixes at the cached location. Each helper
 * opens and releases its own database handle.
 */
package com.solmero.consia.client.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.receivers.LocationUpdateServiceReceiver;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.LocationTimeLineManager;
import com.solmero.consia.location.PlaceManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;

/**
 * Service to ask for fresh location from Android's Location services.
 * 
 */
public class LocationService extends RoboWakefulIntentService {
	/**
	 * Alarm type handed to the scheduler for the request-timeout alarm.
	 */
	public static final int ALARM_TYPE = 0;
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Boolean extra that marks a run as handling a wifi disconnect.
	 */
	public static String LOCATION_WIFI_HANDLE_DISCONNECT = "LOCATION_WIFI_HANDLE_DISCONNECT";
	@Inject
	private LocationManager locationManager;
	@Inject
	private Scheduler scheduler;
	@Inject
	private LocationTimeLineManager locationTimeLineManager;
	@Inject
	private PlaceManager placeManager;

	public LocationService() {
		super("LocationService");
	}

	@Override
	public void doWakefulWork(Intent intent, long endWakefulServiceId) {
		try {
			if (AndroidSystemUtils.isInAirplaneMode(getApplicationContext())) {
				logger.i("LocationService: location services cancelled as in airplane mode now.");
				scheduler.cancelLocationCoreServices(getApplicationContext());
			} else {
				if (!isGoogleLocationServicesEnabled(this)) {
					logger.d("LocationService: Did not run as GLS is not enabled");
					return;
				}
				// A disconnect run returns here whether or not it backfilled, so it never requests
				// a fresh location.
				if (handleWifiDisconnect(intent, locationTimeLineManager, endWakefulServiceId)) {
					logger.d("LocationService: handled wifi disconnect.");
					return;
				}
				// The backfill result is not checked; a fresh location is requested either way.
				backFillLocationFixes(locationTimeLineManager, endWakefulServiceId);
				requestLocationUpdate();
			}
		} catch (Exception e) {
			logger.e("LocationService: Error: " + e.getMessage(), e);
		}
		logger.d("LocationService: finished");
	}

	/**
	 * Calculates how much time has passed since wifi was connected and makes entries for entire gap
	 * 
	 * @return true -- on successful backfill false -- if nothing was done
	 */
	private boolean backFillLocationFixes(LocationTimeLineManager locationTimeLineManager, long wakefulServiceId) {
        boolean didBackfill = false;
		try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
			final String CACHED_WIFI_TIME_STAMP_STRING = db.getKeyValueDao().getStringValue("LOCATION_WIFI_CONNECTED_TIME");
			if (CACHED_WIFI_TIME_STAMP_STRING != null && CACHED_WIFI_TIME_STAMP_STRING.length() > 0) {
				logger.d("LocationService: Cached location will used to back fill location fixes to time: %s", CACHED_WIFI_TIME_STAMP_STRING);
				// The service id is used as the current time; a gap of 1,000,000 ms with a run
				// interval of 300,000 ms gives 3 fixes by integer division.
				final long TIME_GAP = wakefulServiceId - Long.valueOf(CACHED_WIFI_TIME_STAMP_STRING);
				long numFixesToIncrement = TIME_GAP / db.getPropertyDao().getLongValue("LOCATION_SERVICE_RUN_INTERVAL");
				// A gap shorter than one run interval divides to 0 and records nothing.
				if (numFixesToIncrement >= 1) {
					logger.d("LocationService: increment number of fixes by: %d", numFixesToIncrement);
					LatLng cachedLatLng = placeManager.getCurrentLatLng();
					cachedLatLng.setCellID(-9999);
					db.getKeyValueDao().setValue("LAST_FIX_TIME", String.valueOf(wakefulServiceId));
					locationTimeLineManager.updateForFix(cachedLatLng, numFixesToIncrement, wakefulServiceId);
				} else {
					logger.d("LocationService: not recording fix because numFixesToIncrement=%d", numFixesToIncrement);
				}
				// The stored time is cleared even when no fix was recorded, so the same gap is
				// never backfilled twice, and the method still reports true.
				db.getKeyValueDao().setValue("LOCATION_WIFI_CONNECTED_TIME", "");
				didBackfill = true;
			} else {
				logger.d("LocationService: Frequent polling is already enabled. Nothing to backfill.");
			}
		} catch (Exception e) {
			logger.e("LocationService: Error in backFillLocationFixes(): " + e.getMessage(), e);
			// A non-numeric stored time throws and counts as no backfill; the finally block still
			// releases the database.
			return false;
		} finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
		return didBackfill;
	}

	/**
	 * Activates frequent location polling on wifi disconnect.
	 * 
	 * @return true -- if event was handled by adjusting location polling config false -- if nothing was adjusted
	 */
	private boolean handleWifiDisconnect(Intent intent, LocationTimeLineManager locationTimeLineManager, long wakefulServiceId) {
		// will be invoked upon disconnect call.
		if (intent.getBooleanExtra(LOCATION_WIFI_HANDLE_DISCONNECT, false)) {
			logger.d("LocationService: handle wifi disconnect.");
			// Polling turns frequent only when a stored wifi-connect time was consumed; either way
			// the disconnect counts as handled.
			if (backFillLocationFixes(locationTimeLineManager, wakefulServiceId)) {
				scheduler.scheduleLocationService(this, "LOCATION_SERVICE_MODE_FREQUENT");
				logger.i("LocationService: wifi disconnected, LocationService polling is set to frequent aggressive schedule.");
			}
			return true;
		}
		// receiver is not invoked on disconnect
		return false;
	}

	private void requestLocationUpdate() {
		logger.d("LocationService: a fresh location will be requested from android.");
		try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
			long requestTimeOut = db.getPropertyDao().getLongValue("LOCATION_SERVICE_TIMEOUT");
			LocationUpdateServiceReceiver.reset();
			Intent intent = new Intent(this, LocationUpdateServiceReceiver.class);
			// Request codes 0 and 1 keep the update and cancel PendingIntents distinct, because
			// the two intents differ only in extras and PendingIntent matching ignores extras.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			locationManager.requestSingleUpdate(getLocationProviderName(), pendingIntent);
			// Send an intent to cancel the location reading if we haven't got the results back within the
			// timeout value
			Intent cancelIntent = new Intent(this, LocationUpdateServiceReceiver.class);
			cancelIntent.putExtra(LocationUpdateServiceReceiver.CANCEL_LOCATION_REQUEST, true);
			PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 1, cancelIntent, 2);
			scheduler.scheduleAlarm(ALARM_TYPE, requestTimeOut, cancelPendingIntent);
			logCountStats(db, "LocationPollerCount");
		} catch (Exception e) {
			logger.e("LocationService: Error reading db: " + e.getMessage(), e);
		} finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
	}

	protected String getLocationProviderName() {
		// Protected so a subclass can choose another provider; this class always uses the network
		// provider.
		return LocationManager.NETWORK_PROVIDER;
	}

	private void logCountStats(ConsiaDatabase db, String key) throws PersistenceException {
		boolean enabled = db.getPropertyDao().getBooleanValue("LOCATION_SERVICE_LOG_TIMEOUTS_ENABLED");
		if (enabled) {
			int count = db.getKeyValueDao().getIntValue(key);
			// A stored -1 restarts the count at 1, and any other value is incremented, so a stored
			// 4 becomes 5.
			if (count == -1) {
				count = 1;
			} else {
				count++;
			}
			db.getKeyValueDao().setValue(key, String.valueOf(count));
		}
	}

	/**
	 * Checks if Google Location Services are turned on
	 */
	public static boolean isGoogleLocationServicesEnabled(Context context) {
		String locationProviders = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// False for a null or empty setting; otherwise true when the text contains "network"
		// anywhere.
		return locationProviders != null && !"".equals(locationProviders) && locationProviders.contains("network");
	}
}
