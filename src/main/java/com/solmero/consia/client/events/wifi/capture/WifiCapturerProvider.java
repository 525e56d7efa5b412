/*
 * Builds a WifiCapturerImpl for dependency injection from the shared database's DAOs together with
 * injected Android services, the device status and the current-place supplier. The
 * CONTIGUOUS_WIFI_EVENT_INTERVAL property is read once, when the capturer is created, so a later
 * change to it only affects capturers built afterwards. The database handle is released in the
 * finally block on both success and failure. A PersistenceException is logged and rethrown as an
 * unchecked exception, so injection fails instead of producing a null capturer.
 */
package com.solmero.consia.client.events.wifi.capture;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.events.wifi.capture.impl.WifiCapturerImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class WifiCapturerProvider implements Provider<WifiCapturer> {
	private static final Logger logger = LoggerFactory.getLogger();
	
	@Inject
	private ConnectivityManager connectivityManager;
	@Inject
	private Supplier<Place> currentPlaceSupplier;
	@Inject
	private DeviceStatus deviceStatus;
	@Inject
	private WifiManager wifiManager;
	
	@Override
	public WifiCapturer get() {
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			long contiguousWifiEventInterval = db.getPropertyDao().getLongValue("CONTIGUOUS_WIFI_EVENT_INTERVAL");	
			return new WifiCapturerImpl(db.getEventDao(), db.getEventTypeDao(), db.getKeyValueDao(), 
					db.getPropertyDao(), currentPlaceSupplier, deviceStatus, wifiManager, connectivityManager, contiguousWifiEventInterval);
		} catch (PersistenceException e) {
			String msg = "Failed accessing db: " + e.getMessage();
			logger.e(msg, e);
			throw new RuntimeException(msg, e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}
}
