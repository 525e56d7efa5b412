/*
 * Column names for the Grid table: fix count, accuracy average and range, wifi, visit and last-fix
 * dates each paired with a Tz column, and a place id.
 */
package com.solmero.consia.data.constants;

/**
 * Constants for the Grid table.
 */
public interface GridConstants {
    String ID = "id";
    String NUM_FIXES = "numFixes";
    String AVG_ACCURACY = "avgAccuracy";
    String MAX_ACCURACY = "maxAccuracy";
    String MIN_ACCURACY = "minAccuracy";
    String WIFI = "wifi";
    /**
     * The stored column names end in Date even where the constant names say TIME, as the values
     * show.
     */
    String FIRST_VISIT_TIME = "firstVisitDate";
    String FIRST_VISIT_TIME_TZ = "firstVisitDateTz";
    String MOST_RECENT_VISIT_TIME = "mostRecentVisitDate";
    String MOST_RECENT_VISIT_TIME_TZ = "mostRecentVisitDateTz";
    String LAST_FIX_DATE = "lastFixDate";
    String LAST_FIX_DATE_TZ = "lastFixDateTz";
    String PLACE_ID = "placeId";

    String TABLE_NAME = "Grid";
}
