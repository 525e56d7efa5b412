/*
 * Supplies the seed rows for the Stats name/value table and a lookup of one seeded default by
 * name. get() builds a fresh list of 38 StatsEntity pairs on each call. getStatDefault scans that
 * list and falls back to an entry with the requested name and a null value.
 */
package com.solmero.consia.data.constants;

import com.solmero.consia.data.jpa.entities.StatsEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DefaultStats {

	/**
	 * Default for the CAPTURE_EVENT_QUEUE_INFO row: five fields joined by ':'. It is a non-final
	 * static, so get() reads whatever value it holds at call time.
	 */
	public static String CAPTURE_EVENT_QUEUE_INFO_DFT = "pkg:-1:-1:-1:0";

	/**
	 * Not meant to be instantiated.
	 */
	private DefaultStats() {

	}

	/**
	 * Returns a new anonymous ArrayList subclass filled by an instance initializer, so each caller
	 * gets its own list in insertion order and can change it without affecting other callers.
	 */
	public static Collection<StatsEntity> get() {
		return new ArrayList<StatsEntity>() {
			// Needed because the anonymous subclass inherits ArrayList's Serializable.
			private static final long serialVersionUID = 1L;
			{
				add(new StatsEntity("VALID_CHIPSET", false));
				add(new StatsEntity("WIFI_RADIO_ON_EVENT_CLOSED", null));
				add(new StatsEntity("WIFI_CONNECTED_EVENT_CLOSED", null));
				add(new StatsEntity("LAST_PURGE_TIMESTAMP",  null));
				add(new StatsEntity("LAST_HOUSEKEEPING_TIME", null));
				add(new StatsEntity("LAST_KNOWN_CUBE_PLACE_ID", null));
				add(new StatsEntity("COMPRESS_EVENTS_LAST_RUN_TIME", null));
				add(new StatsEntity("CURRENT_LOCATION", "0.0,0.0,,0,0.0,false"));
				add(new StatsEntity("LOCATION_SERVICE_ALARM_MODE", null));
				add(new StatsEntity("LOCATION_WIFI_CONNECTED_TIME", null));
				add(new StatsEntity("LOCATION_CONSECUTIVE_NO_FIX_COUNT", null));
				add(new StatsEntity("CURRENT_TIMELINE_ID", null));
				add(new StatsEntity("CURRENT_GRID_INFO", "-1:0"));
				add(new StatsEntity("LAST_KNOWN_GRID_FIX_TIME", "0"));
				// The time is read when get() runs, so every call, including each getStatDefault
				// lookup, yields a different value after the "-1:" place field.
				add(new StatsEntity("CURRENT_PLACE_VISIT_START_TIME", "-1:" + System.currentTimeMillis()));
				add(new StatsEntity("GENERATE_PLACES_LAST_RUN_TIME", null));
				add(new StatsEntity("CONSIA_AFTER_FIRST_RUN", null));
				add(new StatsEntity("LAST_FIX_TIME", null));
				add(new StatsEntity("LAST_FIX_ACCURACY", null));
				add(new StatsEntity("CAPTURE_EVENT_QUEUE_INFO", CAPTURE_EVENT_QUEUE_INFO_DFT));
				add(new StatsEntity("LAST_SCREEN_EVENT_TIME", null));
				add(new StatsEntity("MOBILE_CONNECTED_STATE", false));
				add(new StatsEntity("LAST_SYSTEM_UPDATE_TIME", 0L));
				add(new StatsEntity("ML_APP_NUM_VALID_FOREGROUND_SWITCHES", 0L));
				add(new StatsEntity("ML_APP_IS_FOREGROUND_VALID", null));
				add(new StatsEntity("ML_APP_ATTRIBUTES", null));
				add(new StatsEntity("ML_APP_FOREGROUND1", null));
				add(new StatsEntity("ML_APP_FOREGROUND2", null));
				add(new StatsEntity("ML_GRID_FEATURE_1", null));
				add(new StatsEntity("ML_GRID_FEATURE_2", null));
				add(new StatsEntity("ML_GRID_FEATURE_3", null));
				add(new StatsEntity("ML_PLACE_FEATURE_1", null));
				add(new StatsEntity("ML_PLACE_FEATURE_2", null));
				add(new StatsEntity("ML_PLACE_FEATURE_3", null));
				add(new StatsEntity("ML_PHONEON_ATTRIBUTES", null));
				add(new StatsEntity("ML_SCREEN_LAST_ON_TIME", null));
				add(new StatsEntity("ML_SCREEN_LAST_OFF_TIME", null));
				add(new StatsEntity("ML_BLUETOOTH_DEVICE_NAME", null));
			}
		};
	}

	/**
	 * Get the default stat for the given key.
	 *
	 * @return the default entry, or an entry with a null value if the key has no default
	 */
	public static StatsEntity getStatDefault(String key) {

		StatsEntity defaultValue = new StatsEntity(key, null);

		Iterator<StatsEntity> getStats = DefaultStats.get().iterator();

		while (getStats.hasNext()) {

			StatsEntity re = getStats.next();

			// Names in the list are unique literals, so the first match is the only one. A null
			// key matches nothing and returns the fallback with a null name.
			if (re.getName().equals(key)) {

				defaultValue = re;
				break;
			}

		}

		return defaultValue;

	}

}
