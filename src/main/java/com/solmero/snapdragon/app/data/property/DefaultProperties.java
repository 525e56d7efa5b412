/*
 * Builds the list of default settings rows for the property table, and seeds that table with any
 * that are missing. insertMissingDefaultProperties walks the list from get() and checks each key
 * against the stored value. For a missing key it first takes a value from the stats table under
 * the same key, then gives the timezone key the current timezone, and writes the row. Keys already
 * present are never touched, so repeated runs do not change stored values. Because values are read
 * from stats by key, this import must run before DefaultStats.deleteSomeDefaultStats removes those
 * stats keys.
 */
package com.solmero.snapdragon.app.data.property;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.PropertyDao;
import com.solmero.consia.battery.app.data.dao.StatsDao;
import com.solmero.consia.battery.app.data.entities.PropertyEntity;
import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.utils.Util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Create the default set of properties.
 */
public class DefaultProperties implements PropertyConstants {
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000.
	 */
	private static final long millisInDay = 24 * 60 * 60 * 1000;

	/**
	 * Each call builds a fresh list of new entities through an anonymous ArrayList subclass with
	 * an instance initializer. Changes made to one returned list's entities, such as those made by
	 * insertMissingDefaultProperties, never reach a later call.
	 */
	public static Collection<PropertyEntity> get() {
		return new ArrayList<PropertyEntity>() {
			// The anonymous subclass inherits Serializable from ArrayList, so it declares its own
			// serialVersionUID.
			private static final long serialVersionUID = 1L;
			{
				// Whether to use analytics
				add(new PropertyEntity("SDA_ANALYTICS", SDA_ANALYTICS_DEFAULT, null));
				// 2 days
				add(new PropertyEntity("SDA_DATA_UPLOAD_INTERVAL_WIFI", String.valueOf(172800000L), null));
				// 1 week
				add(new PropertyEntity("SDA_DATA_UPLOAD_INTERVAL_MOBILE", String.valueOf(604800000L), null));

				add(new PropertyEntity("SDA_DATA_UPLOAD_ENABLED", String.valueOf(true), null));
				add(new PropertyEntity("SDA_DATA_UPLOAD_EVENTS_MAX_DAYS_BACK", String.valueOf(14), null));
				add(new PropertyEntity("SDA_SPLASH_SCREEN_DISPLAY_LENGTH", String.valueOf(3000), null));
				add(new PropertyEntity("SDA_DEBUG_FORCE_CHIPSET_CHECK_FAIL", String.valueOf(false), null));
				add(new PropertyEntity("SDA_CONFLICTING_APPS_LIST", "com.latedroid.juicedefender,", null));
				add(new PropertyEntity("SDA_CONFLICTING_APPS_WARNING_DELAY", 3600000L, null));
				// Colon-separated list of eleven values, 0 through 10.
				add(new PropertyEntity("SDA_USER_BENEFIT_RANGES", "0:1:2:3:4:5:6:7:8:9:10", null));
				add(new PropertyEntity("SDA_BENEFIT_HINT_ALLOW_PERCENT", "50", null));
				add(new PropertyEntity("SDA_BENEFIT_REFRESH_READING_MINS", "10", null));
				add(new PropertyEntity("SDA_DATA_UPLOAD_USER_OPT_IN", String.valueOf(false), null));
				add(new PropertyEntity("SDA_WIDGET_UPDATE_INTERVAL_BATTERY", "180000", null));

				add(new PropertyEntity("SDA_LPM_FEATURE", false, null));
				add(new PropertyEntity("SDA_LPM_ENABLED", false, null));
				add(new PropertyEntity("SDA_LPM_PERCENTAGE", 20L, null));
				add(new PropertyEntity("SDA_LPM_MODE_ACTIVE", false, null));
				add(new PropertyEntity("SDA_LPM_INTERVAL", 300000L, null));

				// Defaults for preloading message
				add(new PropertyEntity("SDA_PRELOADED_STEP", String.valueOf(0), null));
				add(new PropertyEntity("SDA_PRELOADED_INTERVAL", String.valueOf(518400000L), null));

				add(new PropertyEntity("SDA_PRELOAD_ALARM_DATE", "0", null));

				// The following are mostly without default values; their
				// values are imported from the older stats table when present.
				add(new PropertyEntity("SDA_FIRST_INSTALL_TIMEZONE", null, null));
				add(new PropertyEntity("SDA_FIRST_INSTALL_EULA_ACCEPTED", null, null));
				add(new PropertyEntity("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG", null, null));
				add(new PropertyEntity("SDA_HAS_WARNED_OF_CONFLICTING_APPS", null, null));
				// Unlike the four keys above, this key has a non-null default, "-1". A stats value
				// found during import still replaces it.
				add(new PropertyEntity("SDA_CIID", "-1", null));

				add(new PropertyEntity("SDA_APP_REFRESH_SHOW_CONNECTED_STATE", String.valueOf(false), null));
				add(new PropertyEntity("SDA_APP_EVER_RESET", false, null));
				// 86400000 is the same value as millisInDay.
				add(new PropertyEntity("SDA_SERVICES_RESCHEDULE_INTERVAL", 86400000L, null));
				add(new PropertyEntity("SDA_WIDGET_BATTERY_SAVED_LEVEL", "0", null));
			}

		};
	}

	/**
	 * Any exception stops the loop, so later defaults are skipped on that run. The error is only
	 * logged, and the database handle is released either way.
	 */
	public static void insertMissingDefaultProperties() {
		BatteryAppDatabase db = null;
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			// Get the collection of default properties
			Collection<PropertyEntity> defaultProperties = get();
			PropertyDao properties = db.getPropertyDao();
            StatsDao statsDao = db.getStatsDao();

			// Check for existing properties, and insert their defaults if missing
			for (PropertyEntity property : defaultProperties) {
				// Only a null result counts as missing. Any stored string is kept as is.
				String currentProperty = properties.getStringValue(property.getName());
				if (currentProperty == null) {

					// While importing, if the key is found in stats, use that value
					StatsEntity stats = statsDao.queryForId(property.getName());
					if(stats != null) {
						// A value from the older stats row wins over the built-in default.
						property.setUserValue(stats.getValue());
					}

					// Let's manually fill in the value for timezone, since we don't always
					// use it from the default
					if (property.getName().equals("SDA_FIRST_INSTALL_TIMEZONE")) {
						// This runs after the stats lookup, so the timezone key always gets the
						// current timezone when missing, even if stats held a value for it.
						property.setUserValue(Util.getCurrentTimeZone());
					}

					properties.insertOrUpdate(property);
				}
			}

		} catch(Exception e) {
			LoggerFactory.getLogger().e("DefaultStats: Error inserting default stats", e);
		} finally {
			// db stays null when getDb() throws, so release() is only called on a handle actually
			// obtained.
			if (db != null) {
				db.release();
			}
		}
	}
}
