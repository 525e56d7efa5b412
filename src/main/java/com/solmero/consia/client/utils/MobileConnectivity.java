package com.solmero.consia.client.utils;

import static com.solmero.consia.AppEnums.ConnectionStatus.CONNECTED;
import static com.solmero.consia.AppEnums.ConnectionStatus.DISCONNECTED;
import static com.solmero.consia.AppEnums.EventType.MOBILE_DATA;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Static helpers for recording and describing the mobile data connection state.
 */
public class MobileConnectivity {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Make sure we have a base MOBILE_DATA event recorded with the current mobile
	 * connection state, if no MOBILE_DATA event exists yet.
	 */
	public static void initialiseMobileConnectionState(Context context) {
		// Obtained before the try so the finally block releases it even when the lookup or insert
		// fails.
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

		int timeZoneOffset = DateUtil.offsetFromUTC(Calendar.getInstance());

		try {

			// has the mobile data event been recorded?
			if (!doesMobileDataEventExist(db)) {

				// recording the transition to mobile data (makes sure we have a base event)
				boolean mobileConnectionStatus = getMobileConnectionStatus(context);
				// Reached only when neither a CONNECTED nor a DISCONNECTED event exists, so later
				// calls leave the events unchanged. The event type is created if needed, so the
				// first run works on an empty table.
				EventTypeEntity stateEventType = db.getEventTypeDao().getOrCreate(MOBILE_DATA.name(),
						mobileConnectionStatus ? CONNECTED.name() : DISCONNECTED.name());
				EventEntity event = new EventEntity(PlaceEntity.UNKNOWN, System.currentTimeMillis(), 0L, 1L,
						stateEventType, timeZoneOffset);
				// After the insert, the state is stored as "true" or "false" under
				// MOBILE_CONNECTED_STATE. If the insert throws, that key is not written.
				db.getEventDao().insert(event);

				// record the mobile state
				db.getKeyValueDao().setValue("MOBILE_CONNECTED_STATE", String.valueOf(mobileConnectionStatus));

			}

		} catch (PersistenceException pe) {
			// Only PersistenceException is caught here. Other runtime exceptions propagate, though
			// the finally block still releases the database.
			logger.e("Failed to initialise mobile state", pe);
		} finally {

			// always release db reference to avoid database leak
			if (db != null) {
				db.release();
			}
		}
	}

	/**
	 * True when at least one MOBILE_DATA event exists in either state. A state whose event type
	 * was never created is skipped without querying events. On PersistenceException the result
	 * found so far is returned. That is false if the first lookup failed, which makes the caller
	 * insert a base event.
	 */
	private static boolean doesMobileDataEventExist(ConsiaDatabase db) {

		// do we have a mobile data event (CONNECTED or DISCONNECTED)?
		boolean mobileTransitionExists = false;
		try {
			// check if we have connected transition
			EventTypeEntity eventType = db.getEventTypeDao().get(MOBILE_DATA.name(), CONNECTED.name());
			if (eventType != null) {
				List<EventEntity> connectedEvents = db.getEventDao().getEvents(MOBILE_DATA, CONNECTED.name(), null, 1,
						System.currentTimeMillis());
				mobileTransitionExists = (connectedEvents.size() > 0);
			}

			// check if we have disconnected transition
			eventType = db.getEventTypeDao().get(MOBILE_DATA.name(), DISCONNECTED.name());
			if (eventType != null) {
				List<EventEntity> disconnectedEvents = db.getEventDao().getEvents(MOBILE_DATA, DISCONNECTED.name(),
						null, 1, System.currentTimeMillis());
				// The |= keeps a true from the CONNECTED check when no DISCONNECTED event exists.
				mobileTransitionExists |= (disconnectedEvents.size() > 0);
			}

		} catch (PersistenceException pe) {
			logger.e("Failed to retrieve MOBILE_DATA events", pe);
		}

		return mobileTransitionExists;
	}

	/**
	 * Method to get the current connectivity status of mobile data.
	 * 
	 * @param context
	 *            Application context
	 * @return mobile status of connectivity
	 */
	private static boolean getMobileConnectionStatus(Context context) {
		boolean mobileDataConnected = false;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			mobileDataConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		}

		return mobileDataConnected;
	}

	/**
	 * Returns "Unknown" for any non-mobile network type and for mobile subtypes not listed below.
	 * The rates in the labels are fixed text, not measured values.
	 */
	public static String getConnectionType(int networkType, int networkSubtype) {
		String out = "Unknown";
		if (networkType == ConnectivityManager.TYPE_MOBILE) {
			switch (networkSubtype) {
				case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
					out = "1xRTT: ~ 50-100 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
					out = "CDMA: ~ 14-64 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
					out = "EDGE: ~ 50-100 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
					out = "EVDO_0: ~ 400-1000 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
					out = "EVDO_A: ~ 600-1400 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
					out = "GPRS: ~ 100 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
					out = "HSDPA: ~ 2-14 Mbps";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
					out = "HSPA: ~ 700-1700 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
					out = "HSUPA: ~ 1-23 Mbps";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
					out = "UMTS: ~ 400-7000 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
					out = "EHRPD: ~ 1-2 Mbps";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
					out = "EVDO_B: ~ 5 Mbps";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
					out = "HSPA+: ~ 10-20 Mbps";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN: // ~25 kbps
					out = "IDEN: ~25 kbps";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
					out = "LTE: ~ 10+ Mbps";
					break;
			}
		}

		return out;
	}
}
