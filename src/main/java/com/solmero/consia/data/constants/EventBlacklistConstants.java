/*
 * Column names for the EventBlacklist table, including two apply flags and a filter column.
 */
package com.solmero.consia.data.constants;

public interface EventBlacklistConstants {
    String ID = "id";
    String CATEGORY = "category";
    String NAME = "name";
    String APPLY_ON_CAPTURE = "applyOnCapture";
    String APPLY_ON_VIEW = "applyOnView";
    String FILTER = "filter";

    String TABLE_NAME = "EventBlacklist";
}
