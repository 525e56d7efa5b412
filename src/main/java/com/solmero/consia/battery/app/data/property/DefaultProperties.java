/*
 * Builds the app's built-in default settings as a fresh list of PropertyEntity objects, each
 * pairing a setting key with a starting value. Time values are millisecond counts built from the
 * private constants (1000 * 60 per minute), while counts, flags, percentages, patterns and text
 * are passed as plain literals. Values keep their own types (boolean, int, long, String or null),
 * and a few are given as text even where a boolean or number would fit. get() is the only entry
 * point and needs no prior setup.
 */
package com.solmero.consia.battery.app.data.property;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultProperties {

	/**
	 * MIN_2 is 1000 * 60 * 2 = 120,000. These products are computed in int arithmetic and then
	 * widened to long; the largest, HOUR_4 at 14,400,000, stays well inside int range.
	 */
	private static final long MIN_2 = 1000 * 60 * 2;

	private static final long MIN_5 = 1000 * 60 * 5;

	private static final long MIN_10 = 1000 * 60 * 10;

	private static final long MIN_15 = 1000 * 60 * 15;

	private static final long MIN_20 = 1000 * 60 * 20;

	private static final long MIN_30 = 1000 * 60 * 30;

	private static final long HOUR_1 = 1000 * 60 * 60;

	private static final long HOUR_4 = 1000 * 60 * 60 * 4;

	/**
	 * HOUR_12 multiplies the long HOUR_4, so 14,400,000 * 3 = 43,200,000 is computed in long
	 * arithmetic.
	 */
	private static final long HOUR_12 = HOUR_4 * 3;

	/**
	 * HOUR_24 is 14,400,000 * 6 = 86,400,000, the PURGE_MIN_INTERVAL and
	 * SYSTEM_UPDATE_SERVICE_INTERVAL value.
	 */
	private static final long HOUR_24 = HOUR_4 * 6;

	/**
	 * MIN_1 is 60,000, used for NETWORK_SERVICE_INTERVAL and WIFI_TEST_DELAY_IN_MILLIS.
	 */
	private static final long MIN_1 = 1000 * 60;

	/**
	 * Every call builds a new list, so a caller that edits or removes entries does not change what
	 * the next call returns. Entries come back in the order they are added below.
	 */
	public static Collection<PropertyEntity> get() {

		// An anonymous ArrayList subclass filled by an instance initializer block. Because it is
		// created inside a static method, it holds no reference to an enclosing DefaultProperties
		// instance.
		return new ArrayList<PropertyEntity>() {

			// ArrayList is Serializable, so the anonymous subclass declares its own
			// serialVersionUID.
			private static final long serialVersionUID = 1L;

			{

				// Interval to run engine in foreground
				add(new PropertyEntity("APP_REFRESH_SERVICE_INTERVAL", MIN_10, null)); // 10
																									// minutes
				add(new PropertyEntity("APP_REFRESH_SERVICE_INTERVAL_INFREQUENT", HOUR_1 * 2, null));

				// Each value goes to the PropertyEntity constructor in its own type. Here the
				// value is a boolean, while APP_SYNC_MANAGER below passes the int 1.
				add(new PropertyEntity("APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE", false, null));

				// how often AppSyncManager does work (in minutes)
				add(new PropertyEntity("APP_SYNC_MANAGER", 1, null));

				// The AR_ durations reuse the constants. For example,
				// AR_APP_ALLOW_REPRIEVE_DURATION is HOUR_4 = 14,400,000, while its grace period is
				// MIN_2 = 120,000.
				add(new PropertyEntity("AR_APP_ALLOW_PREDICT_DURATION", MIN_30, null));
				add(new PropertyEntity("AR_APP_ALLOW_PREDICT_LENGTH_DURATION", MIN_20, null));
				add(new PropertyEntity("AR_APP_ALLOW_REPRIEVE_DURATION", HOUR_4, null));
				add(new PropertyEntity("AR_APP_ALLOW_REPRIEVE_GRACE_PERIOD", MIN_2, null));
				add(new PropertyEntity("AR_APP_ALLOW_REPRIEVE_LENGTH_DURATION", MIN_5, null));
				add(new PropertyEntity("AR_APP_BLOCK_PREDICT_DURATION", MIN_30, null));
				// These are plain ints, not milliseconds: day counts here and a percentage (80)
				// for AR_USER_BENEFIT_PERCENT_OF_OVERALL.
				add(new PropertyEntity("AR_BENEFIT_NUM_DAYS", 1, null));
				add(new PropertyEntity("AR_BENEFIT_NUM_LM_DAYS", 1, null));
				add(new PropertyEntity("AR_USER_BENEFIT_PERCENT_OF_OVERALL", 80, null));


				add(new PropertyEntity("AR_BGDATA_OFF_INACTIVE_LONG_DURATION", HOUR_1, null));
				add(new PropertyEntity("AR_BGDATA_OFF_INACTIVE_SHORT_DURATION", MIN_10, null));
				add(new PropertyEntity("AR_BGDATA_OFF_INACTIVE_SHORT_PREDICT_DURATION", HOUR_1, null));
				add(new PropertyEntity("AR_BGDATA_ON_INACTIVE_PREDICT_DURATION", HOUR_1, null));
				add(new PropertyEntity("AR_BGDATA_ON_INACTIVE_SHORT_PREDICT_DURATION", MIN_30, null));
				add(new PropertyEntity("AR_ENTER_INACTIVITY_SHUTDOWN_DURATION", MIN_30, null));
				add(new PropertyEntity("AR_FIRST_TIME_EXIT_FROM_LEARNING", false, null));
				add(new PropertyEntity("AR_MOBILE_DATA_DISABLE_WHEN_ROAMING", true, null));
				// The byte limits are stored as decimal strings through String.valueOf of long
				// literals. Both literals need the L suffix because they exceed Integer.MAX_VALUE
				// (2,147,483,647).
				add(new PropertyEntity("AR_MOBILE_DATA_POLICY_LIMIT_BYTES", String.valueOf(5368709120L),
						null));
				add(new PropertyEntity("AR_MOBILE_DATA_POLICY_WARNING_BYTES", String.valueOf(2147483648L),
						null));
				add(new PropertyEntity("AR_PREDICT_DEVICE_USED_IN_NEXT_ENABLED", true, null));
				add(new PropertyEntity("AR_SHOW_UNMAPPED_CONTENT_PROVIDERS", false, null));
				add(new PropertyEntity("AR_STOP_INACTIVITY_SHUTDOWN_DURATION", MIN_30, null));
				add(new PropertyEntity("AR_ENABLE_RBD_ON_WIFI", false, null));

				add(new PropertyEntity("BENEFIT_MIN_TIME_CHARGING_IN_MINS", 120, null));

				add(new PropertyEntity("EULA_ACCEPTED_TIME", -1L, null));

				// Airplane mode tells us we need to shut down all services
				// immediately
				add(new PropertyEntity("CANCEL_SERVICES_IF_AIRPLANE_MODE_ENCOUNTERED", true, null));
				add(new PropertyEntity("CLEAR_DOWN_DB", false, null));
				add(new PropertyEntity("CONSIA_SERVICE_BIND_ACTION", null, null));
				// DEBUG_MODE, and GZIP_COMPRESSION_ENABLED below, are given as the text "false" or
				// "true", unlike the boolean literals used for most other flags.
				add(new PropertyEntity("DEBUG_MODE", "false", null));
				add(new PropertyEntity("DOWNLOAD_PROPS_ENABLED", true, null));
				add(new PropertyEntity("DOWNLOAD_APP_REFRESH_INFO_LIST_ENABLED", true, null));
				add(new PropertyEntity("FEEDBACK_ENABLED", true, null));
				add(new PropertyEntity("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS", true, null));
				add(new PropertyEntity("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME", -1L, null));
				add(new PropertyEntity("FIRST_TIME_USE_DATE", -1L, null));
				add(new PropertyEntity("CONSIA_CONTROL_ENABLED", false, null));
				add(new PropertyEntity("GLOBAL_ENABLED", false, null));
				add(new PropertyEntity("GZIP_COMPRESSION_ENABLED", "true", null));
				// Enum settings are stored as the constant's name() String, so INACTIVITY_SHUTDOWN
				// starts as "OFF" and GOOGLE_LOCATION_SERVICES_CAPABLE starts as "AUTO".
				add(new PropertyEntity("INACTIVITY_SHUTDOWN", BatteryAppConstants.InactivityShutdownMode.OFF.name(),
						null));
				add(new PropertyEntity("LOG_API", false, null));
				add(new PropertyEntity("LOG_BE_ACTIONS", true, null));
				// Logger.Level.Info.toString() already yields a String, so String.valueOf returns
				// that same text.
				add(new PropertyEntity("LOG_LEVEL", String.valueOf(Logger.Level.Info.toString()), null));
				add(new PropertyEntity("LOG_TO_LOGCAT", true, null));
				add(new PropertyEntity("GOOGLE_LOCATION_SERVICES_CAPABLE",
						GoogleLocationServicesCapableType.AUTO.name(), null));
				// A single string holding comma-separated regular-expression patterns.
				add(new PropertyEntity(
						"MOCK_APPSYNCMANAGER_ALLOWED_SYSTEM_APP_REGEX",
						"com.google.*,com.android.*,.*mail.*,.*contact.*,.*twitter.*,.*weather.*,.*stock.*,.*facebook.*,.*clock.*,.*calendar.*,.*sync.*,.*blur.*",
						null));
				add(new PropertyEntity("NETWORK_BGDATA_OFF_INACTIVE_LONG_DURATION", HOUR_1, null));
				add(new PropertyEntity("NETWORK_BGDATA_OFF_INACTIVE_SHORT_DURATION", MIN_10, null));
				add(new PropertyEntity("NETWORK_BGDATA_OFF_INACTIVE_SHORT_PREDICT_DURATION", HOUR_1, null));
				add(new PropertyEntity("NETWORK_BGDATA_ON_INACTIVE_SHORT_PREDICT_DURATION", MIN_10, null));
				add(new PropertyEntity("NETWORK_INACTIVITY_SHUTDOWN_ENABLED", false, null));
				add(new PropertyEntity("NETWORK_LTE_DISABLED_FOR_DURATION", MIN_30, null));
				add(new PropertyEntity("NETWORK_LTE_NOT_CONNECTED_FOR_DURATION", MIN_15, null));
				add(new PropertyEntity("NETWORK_MGMT_ENABLED", true, null));
				// NETWORK_MIN_NUM_DAYS_DATA and WIFI_MIN_NUM_DAYS_DATA are int day counts, both 2.
				add(new PropertyEntity("NETWORK_MIN_NUM_DAYS_DATA", 2, null));
				add(new PropertyEntity("NETWORK_SERVICE_INTERVAL", MIN_1, null));
				add(new PropertyEntity("NETWORK_SERVICE_ENABLED", false, null));
				add(new PropertyEntity("NETWORK_SKIP_D7_D4_DURATION", MIN_10, null));
				add(new PropertyEntity("NETWORK_SKIP_D5_DURATION", MIN_10, null));
				add(new PropertyEntity("NOTIFY_BE_ACTIONS", false, null));
				add(new PropertyEntity("NOTIFY_BE_APP_ACTIONS", false, null));
				add(new PropertyEntity("ONGOING_NOTIFICATION", true, null));
				add(new PropertyEntity("PURGE_ENABLED", true, null));
				// PURGE_MAX_ROWS_MARGIN is a plain int (90). The purge interval that follows is a
				// duration of HOUR_24 = 86,400,000.
				add(new PropertyEntity("PURGE_MAX_ROWS_MARGIN", 90, null));
				add(new PropertyEntity("PURGE_MIN_INTERVAL", HOUR_24, null));
				// HOUR_1 * 2 is 7,200,000, the same value used for
				// APP_REFRESH_SERVICE_INTERVAL_INFREQUENT.
				add(new PropertyEntity("RELOAD_APPREFRESHSTATE_INTERVAL", HOUR_1 * 2, null));
				add(new PropertyEntity("REFRESH_MGMT_ENABLED", true, null));
				add(new PropertyEntity("SERVER_URL", "http://backend.example/consia/BE", null));
				// Uses the two-argument PropertyEntity constructor, as does
				// SDA_LEARNING_MODE_EXIT_TIME on the next line with the string "-1". All other
				// entries use the three-argument form.
				add(new PropertyEntity("SERVER_URL2", null));
				add(new PropertyEntity("SDA_LEARNING_MODE_EXIT_TIME", "-1"));
				add(new PropertyEntity("STORAGE_DIRECTORY", "", null));
				add(new PropertyEntity("SYSTEM_UPDATE_SERVICE_INTERVAL", HOUR_24, null));
				add(new PropertyEntity("USE_MOCK_CONSIA_API", false, null));
				add(new PropertyEntity("WIFI_ENGINE_FIRST_RUN_TIME", -1, null));
				add(new PropertyEntity("WIFI_MGMT_ENABLED", true, null));
				add(new PropertyEntity("WIFI_MIN_NUM_DAYS_DATA", 2, null));
				add(new PropertyEntity("WIFI_OFF_AVAIL_DURATION", MIN_30, null));
				add(new PropertyEntity("WIFI_OFF_FIRST_VISIT_DURATION", MIN_30, null));
				add(new PropertyEntity("WIFI_OFF_NOT_AVAIL_DURATION", MIN_10, null));
				add(new PropertyEntity("WIFI_OFF_TIME_SINCE_CONNECTION_DELAY", MIN_15, null));
				add(new PropertyEntity("WIFI_OFF_NO_VISIT_DURATION", MIN_10, null));
				add(new PropertyEntity("WIFI_OFF_PREDICT_UNAVAIL_DURATION", MIN_15, null));
				add(new PropertyEntity("WIFI_ON_FIRST_VISIT_DURATION", MIN_15, null));
				add(new PropertyEntity("WIFI_ON_NOT_AVAIL_DURATION", HOUR_1, null));
				add(new PropertyEntity("WIFI_ON_PREDICT_AVAIL_DURATION", MIN_10, null));
				add(new PropertyEntity("WIFI_ON_PREDICT_AVAIL_POLL_DURATION", MIN_10, null));
				add(new PropertyEntity("WIFI_POLL_DURATION", MIN_5, null));
				add(new PropertyEntity("WIFI_POLL_INTERVAL", HOUR_1, null));
				add(new PropertyEntity("WIFI_PREDICTIONS_TRUE_NOT_AVAIL_DURATION", HOUR_1, null));
				// WIFI_SERVICE_INTERVAL is MIN_2 = 120,000, while the infrequent variant below is
				// MIN_10 = 600,000.
				add(new PropertyEntity("WIFI_SERVICE_INTERVAL", MIN_2, null));
				add(new PropertyEntity("WIFI_SERVICE_INTERVAL_INFREQUENT", MIN_10, null));
				// Default is 20 minutes with no Wi-Fi we should exit and wait
				// for the next wave.
				add(new PropertyEntity("WIFI_SERVICE_NO_WIFI_DURATION", MIN_20, null));
				// WIFI_TEST_DELAY_IN_MILLIS is MIN_1 = 60,000, a duration in the same millisecond
				// units as the other durations.
				add(new PropertyEntity("WIFI_TEST_DELAY_IN_MILLIS", MIN_1, null));
				add(new PropertyEntity("WIFI_TEST_ENABLED", true, null));
				add(new PropertyEntity("WIFI_TEST_HTTP_CONNECTION_URL",
						"http://clients3.google.com/generate_204", null));
				add(new PropertyEntity("WIFI_TEST_HTTP_CONNECTION_ENABLED", true, null));
				add(new PropertyEntity("WIFI_USER_CONTROL_DURATION", HOUR_1, null));
				add(new PropertyEntity("WIFI_USER_CONTROL_IS_LOCAL", true, null));
				add(new PropertyEntity("WIFI_USER_OVERRIDE_IS_LOCAL", true, null));
				add(new PropertyEntity("WIFI_USER_OVERRIDE_MINIMUM_DURATION", MIN_30, null)); // 30
																										// minutes
				add(new PropertyEntity("WIFI_USER_OVERRIDE_OFF_DURATION", HOUR_1, null)); // 1
																									// hour
				add(new PropertyEntity("WIFI_USER_OVERRIDE_ON_DURATION", HOUR_1 * 2, null)); // 2
																									// hour
				add(new PropertyEntity("WIFI_USER_OVERRIDE_TIMEOUT_TRIGGER", MIN_5, null));

				// sda props
				add(new PropertyEntity("SDA_PRELOADED", String.valueOf(false), null));
				// From here the SDA values are all Strings or null, with numbers written as digit
				// text rather than numeric literals.
				add(new PropertyEntity("SDA_UPDATE_SERVER_URL", "", null));
				add(new PropertyEntity("SDA_UPDATE_MANAGE_STATE", "no", null));
				add(new PropertyEntity("SDA_UPDATE_PENDING_VERSION", "-1", null));
				add(new PropertyEntity("SDA_UPDATE_PACKAGE_URL", null, null));
				add(new PropertyEntity("SDA_UPDATE_NEXT_CHECK_DATE", "0", null));
				// These delays are literal digit strings, not products of the constants above, so
				// changing a constant does not change them.
				add(new PropertyEntity("SDA_UPDATE_INTERVAL_DELAY",
						"172800000", null));
				add(new PropertyEntity("SDA_UPDATE_REMINDER_DELAY",
						"604800000", null));
				add(new PropertyEntity("SDA_UPDATE_INTERVAL_FAIL_DELAY",
						"43200000", null));
				// String.valueOf(false) yields "false", matching the form of SDA_PRELOADED.
				add(new PropertyEntity("SDA_UPDATE_ENABLED", String.valueOf(false), null));

			}

		};
	}
}
