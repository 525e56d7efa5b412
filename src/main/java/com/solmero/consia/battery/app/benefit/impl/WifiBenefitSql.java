/*
 * Reads the timestamps at which two settings, the master switch and Wi-Fi management, were
 * switched on or off, from the BELog table within one time window. The window bounds are fixed in
 * the constructor, so every query made through one instance covers the same range. Each public
 * method builds its query, copies the single logdate column into an ascending list without
 * repeats, logs that list, and closes the cursor in a finally block.
 */
package com.solmero.consia.battery.app.benefit.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class WifiBenefitSql {

    private static final Logger logger = LoggerFactory.getLogger();

    private SQLiteDatabase db;

    private Long timeNow;

    /**
     * Inclusive lower bound of the window; timeNow is the inclusive upper bound. Both are pasted
     * into the SQL text as decimal numbers.
     */
    private Long time24HrsAgo;

    public WifiBenefitSql(SQLiteDatabase db, Long timeNow, Long time24HrsAgo) {
        this.db = db;
        this.timeNow = timeNow;
        this.time24HrsAgo = time24HrsAgo;
    }

    /**
     * Passing true selects rows whose detail is 'ON' and false selects 'OFF'. Only GLOBAL-scope
     * GLOBAL_ENABLED rows are read. An empty list is returned when nothing matches.
     */
    public List<Long> getMasterSwitchTimes(boolean start) {
        Long masterEventTimestamp = null;
        Cursor masterEventTimestamps = null;
        List<Long> masterSwitchTimestamps = new ArrayList<Long>();

        try {
            String masterTimestampsQuery = "select distinct logdate from BELog where ActionRef = 'GLOBAL_ENABLED'" +
                    " and detail = '" + (start ? "ON" : "OFF") + "' and scope = 'GLOBAL' " +
                    "and logdate >= " + time24HrsAgo + " and logdate <= " + timeNow + " order by logdate asc;";
            masterEventTimestamps = db.rawQuery (masterTimestampsQuery, null);

            if (masterEventTimestamps != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is
                // skipped.
                masterEventTimestamps.moveToFirst();
                while (!masterEventTimestamps.isAfterLast()) {
                    masterEventTimestamp = masterEventTimestamps.getLong(0);
                    // Keeps each timestamp once. For example, rows 100, 100, 250 give [100, 250].
                    if (!masterSwitchTimestamps.contains(masterEventTimestamp)) {
                        masterSwitchTimestamps.add(masterEventTimestamp);
                    }
                    masterEventTimestamps.moveToNext();
                }
            }

            if (start) {
                logger.d("Master Switch start times: " + masterSwitchTimestamps);
            }
            else {
                logger.d("Master Switch end times: " + masterSwitchTimestamps);
            }

        } finally {
            // Runs even if the query or a read throws, so the cursor is closed on every path.
            if (masterEventTimestamps != null) {
                masterEventTimestamps.close();
            }
        }

        return masterSwitchTimestamps;
    }

    /**
     * Same steps as getMasterSwitchTimes, but for WIFI_MGMT_ENABLED rows.
     */
    public List<Long> getWifiSwitchTimes(boolean start) {
        Long wifiEventTimestamp = null;
        Cursor wifiEventTimestamps = null;
        List<Long> wifiSwitchTimestamps = new ArrayList<Long>();

        try {
            String wifiTimestampsQuery = "select distinct logdate from BELog where ActionRef = 'WIFI_MGMT_ENABLED'" +
                    " and detail = '" + (start ? "ON" : "OFF") + "' and scope = 'GLOBAL' " +
                    "and logdate >= " + time24HrsAgo + " and logdate <= " + timeNow + " order by logdate asc;";
            wifiEventTimestamps = db.rawQuery (wifiTimestampsQuery, null);

            if (wifiEventTimestamps != null) {
                wifiEventTimestamps.moveToFirst();
                while (!wifiEventTimestamps.isAfterLast()) {
                    wifiEventTimestamp = wifiEventTimestamps.getLong(0);
                    if (!wifiSwitchTimestamps.contains(wifiEventTimestamp)) {
                        wifiSwitchTimestamps.add(wifiEventTimestamp);
                    }
                    wifiEventTimestamps.moveToNext();
                }
            }

            if (start) {
                logger.d("Wifi Switch start times: " + wifiSwitchTimestamps);
            }
            else {
                logger.d("Wifi Switch end times: " + wifiSwitchTimestamps);
            }

        } finally {
            if (wifiEventTimestamps != null) {
                wifiEventTimestamps.close();
            }
        }

        return wifiSwitchTimestamps;
    }

}
