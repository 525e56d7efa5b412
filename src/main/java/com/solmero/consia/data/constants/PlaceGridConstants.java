/*
 * Column names for PlaceGrid rows: a place id and grid id pair, plus fix count, wifi, and first
 * and most recent visit times, each with a Tz column.
 */
package com.solmero.consia.data.constants;

/**
 * Constants for the PlaceGrid table, linking places to grids.
 */
public interface PlaceGridConstants {
    String ID = "id";
    String PLACE_ID = "placeId";
    String GRID_ID = "gridId";
    String NUM_FIXES = "numFixes";
    String WIFI = "wifi";
    String FIRST_VISIT_TIME = "firstVisitTime";
    String FIRST_VISIT_TIME_TZ = "firstVisitTimeTz";
    String MOST_RECENT_VISIT_TIME = "mostRecentVisitTime";
    String MOST_RECENT_VISIT_TIME_TZ = "mostRecentVisitTimeTz";

    String TABLE_NAME = "PlaceGrid";
}
