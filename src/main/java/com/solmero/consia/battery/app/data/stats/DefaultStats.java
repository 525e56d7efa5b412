/*
 * Supplies the starting set of named stats. Each stat is paired with an initial value: a boolean,
 * a -1 or 0 number, null, an enum name, or a timestamp read from the clock when get() is called.
 */
package com.solmero.consia.battery.app.data.stats;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.entities.StatsEntity;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultStats {
	/**
	 * The private constructor means the class is only used through its static get().
	 */
	private DefaultStats() {
	}

	/**
	 * Builds a new list on every call, so the three current-time entries hold the moment of the
	 * call rather than the moment the class was loaded. The list is an anonymous ArrayList
	 * subclass filled by its instance initializer.
	 */
	public static Collection<StatsEntity> get() {
		return new ArrayList<StatsEntity>() {
			// Needed because the anonymous subclass inherits Serializable from ArrayList.
			private static final long serialVersionUID = 1L;

			{
				add(new StatsEntity("BE_SERVICES_ON", false));
				add(new StatsEntity("LAST_UPLOAD_DB_TIME", System.currentTimeMillis()));
				add(new StatsEntity("ARRIVE_CURRENT_PLACE_TIME", System.currentTimeMillis()));
				// This -1 is passed as an int literal, as are the other -1 and 0 defaults below;
				// only the last entry uses the long literal 0L.
				add(new StatsEntity("IGNORE_PREDICTIONS_ON_VISIT", -1));
				add(new StatsEntity("PREDICTIONS_TRUE_SINCE", -1));
				add(new StatsEntity("FIRST_TIME_USE", true));
				add(new StatsEntity("LAST_WIFI_ON_CONNECTED_LOGGED", false));
				add(new StatsEntity("LAST_WIFI_ON_PREDICT_AVAIL_NOVISIT_LOGGED", false));
				add(new StatsEntity("LAST_WIFI_AVAILABLE_IN_ALLOWED_DURATION_LOGGED", false));
				add(new StatsEntity("LAST_CONNECTED_TIME", null));
				add(new StatsEntity("LAST_CONNECTED_SSID", null));
				add(new StatsEntity("LAST_CONNECTED_TO_INTERNET", false));
				add(new StatsEntity("LAST_PURGE_TIMESTAMP", System.currentTimeMillis()));
				add(new StatsEntity("LAST_RELOAD_APPREFRESHSTATE_TIME", null));
				add(new StatsEntity("DEVICE_IMEI_NUMBER", null));
				add(new StatsEntity("FIRST_TIME_LOCATION_SERVICE_NEEDED", true));
				add(new StatsEntity("APP_REFRESH_IN_INACTIVITY_TIMEOUT", false));
				add(new StatsEntity("APP_REFRESH_JUST_CHARGED", false));
				add(new StatsEntity("VALID_CHIPSET", false));
				add(new StatsEntity("WIFI_USER_OVERRIDE_TRIGGER_OFF_FLAG", false));
				add(new StatsEntity("WIFI_USER_OVERRIDE_TRIGGER_LAST_TIMESTAMP", -1));
				add(new StatsEntity("AR_USER_BENEFIT", -1));
				add(new StatsEntity("AR_USER_BENEFIT_TOTAL_SYNC_TIME", 0));
				add(new StatsEntity("AR_USER_BENEFIT_GENERATED_TIME", -1));
				// Stores the enum constant's name as a string, not the enum value itself.
				add(new StatsEntity("WIFI_SERVICE_ALARM_MODE", BatteryAppConstants.WifiServiceAlarmMode.FREQUENT.name()));
				add(new StatsEntity("LAST_SYSTEM_UPDATE_TIME", 0L));

			}
		};
	}
}
