package com.solmero.consia.data.constants;

/**
 * Constants for place table in application database.
 */
public interface PlaceConstants {
    String ID = "id";
    String NAME = "name";
    String NUM_FIXES = "numFixes";
    /**
     * Each visit time pairs with a _TZ column, so update both together.
     */
    String FIRST_VISIT_TIME = "firstVisitTime";
    String FIRST_VISIT_TIME_TZ = "firstVisitTimeTz";

    String TABLE_NAME = "Place";
}
