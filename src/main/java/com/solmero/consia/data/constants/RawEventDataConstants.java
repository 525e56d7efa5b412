/*
 * Names for RawEventData, a name/value table keyed by rawEventId, plus the fixed name strings for
 * pid, uid, data sent, battery charge level, wireless network and importance entries.
 */
package com.solmero.consia.data.constants;

public interface RawEventDataConstants {
    String TABLE_NAME = "RawEventData";

    String NAME = "name";
    String VALUE = "value";
    String RAW_EVENT_ID = "rawEventId";

    // Common fields
    String EVENT_DATA_NAME_PID = "ProcessID";
    String EVENT_DATA_NAME_UID = "UserID";

    // Network/battery information
    String EVENT_DATA_NAME_MOBILE_DATA_SENT = "MobileDataSent";
    String EVENT_DATA_NAME_WIFI_DATA_SENT = "WifiDataSent";

    String EVENT_DATA_NAME_BATTERY_CHARGE_LEVEL = "BatteryChargeLevel";
    String EVENT_DATA_NAME_WIRELESS_NETWORK = "WirelessNetwork";

    String EVENT_DATA_NAME_IMPORTANCE = "Importance";
}
