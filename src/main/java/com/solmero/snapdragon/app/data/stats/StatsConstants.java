/*
 * Key names and one default value for the stats table. DefaultStats seeds three of these four
 * keys; SDA_UPDATE_WARN_UNTIL has no default there.
 */
package com.solmero.snapdragon.app.data.stats;

/**
 * Constants for Stats table
 */
public interface StatsConstants {

    // Last continuous data upload logic
    public static final String SDA_LAST_DATA_UPLOAD_TIME = "SDA_LAST_DATA_UPLOAD_TIME";
    /**
     * Written by DefaultStats as the starting value for SDA_LAST_DATA_UPLOAD_TIME.
     */
    public static final long   SDA_LAST_DATA_UPLOAD_TIME_DEFAULT = -1l;  

    public static final String SDA_LAST_UPLOADED_EVENT_ID = "SDA_LAST_UPLOADED_EVENT_ID";
    public static final String SDA_UPDATE_WARN_UNTIL = "SDA_UPDATE_WARN_UNTIL";
    public static final String SDA_LAST_SERVICES_SCHEDULE_TIME = "SDA_LAST_SERVICES_SCHEDULE_TIME";
}
