/*
 * Holds a table name, one column name and seven feature values as string constants.
 */
package com.solmero.consia.battery.app.data.constants.entities;

public interface GlobalRefreshStateEntityConstants {
    public static final String TABLE_NAME = "GlobalRefreshState";
    
    public static final String COL_FEATURE = "feature";
    
    /**
     * Each feature value is the constant name without its FEATURE_ part, for example FEATURE_WIFI
     * is "WIFI".
     */
    public static final String FEATURE_AS_GLOBAL = "AS_GLOBAL";
    public static final String FEATURE_RESET = "RESET";
    public static final String FEATURE_RBD_GLOBAL = "RBD_GLOBAL";
    public static final String FEATURE_APP_REFRESH = "APP_REFRESH";
    public static final String FEATURE_WIFI = "WIFI";
    public static final String FEATURE_NETWORK = "NETWORK";
    public static final String FEATURE_VERSION = "VERSION";
}
