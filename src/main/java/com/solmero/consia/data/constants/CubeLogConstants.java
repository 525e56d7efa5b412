/*
 * Column names for the CubeLog table: the cube id and capture time, data sent and battery percent
 * on entry and on exit, and generic name/value columns.
 */
package com.solmero.consia.data.constants;

/**
 * Debugging/logging for cube generation data
 */
public interface CubeLogConstants {
    String ID = "id";
    String CUBE_ID = "cubeId";
    String CAPTURE_TIME = "captureTime";

    String WEEK_NUM = "weekNum";
    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    long WEEK_IN_MILLIS = 604800000;

    String ENTER_MOBILE_DATA_SENT = "EntryMobileDataSent";
    String ENTER_WIFI_DATA_SENT = "EntryWifiDataSent";
    String ENTER_BATTERY_CHARGE_LEVEL_PERCENT = "EntryBatteryChargeLevelPercent";

    String EXIT_MOBILE_DATA_SENT = "ExitMobileDataSent";
    String EXIT_WIFI_DATA_SENT = "ExitWifiDataSent";
    String EXIT_BATTERY_CHARGE_LEVEL_PERCENT = "ExitBatteryChargeLevelPercent";

    // generic name/value columns
    String NAME = "name";
    String VALUE = "value";

    String TABLE_NAME = "CubeLog";
}
