/*
 * Collects the string names of attributes as interface constants, which Java makes implicitly
 * public, static and final. Attribute lists use the string values, not the constant names, both as
 * attribute names and as keys of their name-to-value maps. Editing a value therefore changes which
 * stored value it refers to.
 */
package com.solmero.consia.ml.data;

/**
 * Names of the attributes used in the attribute lists.
 */

public interface AttributeConstants {
	/**
	 * Each value here is distinct. When merging, AllAttributeList keeps only the first attribute
	 * of any given name, so two constants sharing a value would be merged into one attribute.
	 */
	final String TIME_HOUR_OF_DAY = "time_hour_of_day";
	final String TIME_PERIOD_OF_DAY = "time_period_of_day";
	final String TZ_OFFSET = "tz_offset";

	final String PLACE_ID = "place_id";
	final String CLASS_LABEL = "label";
	final String GRID_ID = "grid_id";
	final String SECOND_LAST_PLACE_ID = "second_last_place_id";
	final String MINS_IN_PLACE = "mins_in_place";
	final String WIFI_CONNECTED = "wifi_connected";
	final String CELL_ID = "cell_id";
	final String NETWORK_TYPE = "network_type";
	final String TIME_WEEKDAY_WEEKEND = "time_weekday_weekend";
	final String TIME_DAY_OF_WEEK = "time_day_of_week";
	final String LAST_USED_APP = "last_app_used";
	final String MINS_SINCE_LAST_APP_USED = "mins_since_last_app_used";
	final String TIME_MIN_OF_DAY = "time_minute_of_day";
	final String PLACE_WIFI = "place_wifi";
	final String TIME_HALF_HOUR_OF_DAY = "time_half_hour_of_day";
	final String STARTTIME = "starttime";
	final String ENDTIME = "endtime";

	final String LAST_PLACE_ID = "last_place_id";
	/**
	 * SECOND_LAST_APP_USED, MINS_SINCE_SECOND_LAST_APP_USED and
	 * NUM_PREVIOUS_APPS_IN_CURRENT_SESSION are the three names AppAttributeList registers on top
	 * of its parent's attributes.
	 */
	final String SECOND_LAST_APP_USED = "second_last_app_used";
	final String MINS_SINCE_SECOND_LAST_APP_USED = "mins_since_second_last_app_used";
	final String NUM_PREVIOUS_APPS_IN_CURRENT_SESSION = "num_previous_app_in_current_session";
	final String BLUETOOTH_CONNECTED_DEVICE_NAME = "bluetooth_connected_device_name";
	final String MINS_SPENT_IN_LAST_PLACE = "mins_spent_in_last_place";
	final String MINS_SPENT_IN_SECOND_LAST_PLACE = "mins_spent_in_second_last_place";
	final String MINS_SINCE_PHONE_LAST_USED = "mins_since_phone_last_used";
	final String NUM_GRIDS_IN_PRIOR_5_MINS = "num_grids_in_prior_5_mins";
	final String RINGER_MODE = "ringer_mode";
	final String HEADSET_CONNECTED = "headset_connected";
	final String BATTERY_LEVEL = "battery_level";
	final String BATTERY_CHARGING = "battery_charging";
	final String BATTERY_DISCHARGE_RATE = "battery_discharge_rate";
	final String BATTERY_DISCHARGE_ESTIMATE = "battery_discharge_estimate";
	final String PREVIOUS_BATTERY_DISCHARGE = "previous_battery_discharge";
	final String MINS_SINCE_BATTERY_CHARGE = "mins_since_battery_charge";
	final String MINS_SINCE_LAST_POSITIVE = "mins_since_last_positive";
	final String BATTERY_PERCENT = "battery_percent";
}
