/*
 * Reads the user's per-app mode changes from the BELog table for the 7 days ending at timeNow and
 * groups their timestamps by package name. A caller asks for changes into BLOCK with "STARTED",
 * and any other argument returns changes to a different mode. Each list holds ascending
 * timestamps, and the map is ordered by package name. The database handle and timeNow are fixed by
 * the constructor.
 */
package com.solmero.consia.battery.app.benefit.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppStateSql {

    private static final Logger logger = LoggerFactory.getLogger();
    private SQLiteDatabase db;
    private Long timeNow;

    public AppStateSql(BatteryAppDatabase database, SQLiteDatabase db, Long timeNow) {
        this.db = db;
        this.timeNow = timeNow;
    }

    // user app mode changes to BLOCK ("STARTED") or away from BLOCK (otherwise) over the last 7 days
    public Map<String, List<Long>> getAppBlockChangeTimes(String startEnd) {
        Cursor cursor = null;
        TreeMap<String, List<Long>> time = new TreeMap<String, List<Long>>();
        try {
            // 7 days in milliseconds is 604,800,000, which still fits in int arithmetic before
            // being widened to long.
            long fullDays = 7 * 24 * 60 * 60 * 1000;
            long daysAgo = timeNow - fullDays;
            String sqlStart = "select distinct logdate, packageName from BELog where ActionRef = 'MODE_CHANGE' and detail = 'BLOCK' and scope = 'APP' and actor = 'USER' and logdate >= "
                    + daysAgo + " and logdate <= " + timeNow + " order by logdate asc;";
            String sqlEnd = "select distinct logdate, packageName from BELog where ActionRef = 'MODE_CHANGE' and detail <> 'BLOCK'  and scope = 'APP' and actor = 'USER' and logdate >= "
                    + daysAgo + " and logdate <= " + timeNow + " order by logdate asc;";
            String sql = "";
            // The match ignores case, and any other value, such as "ENDED", picks the non-BLOCK
            // query.
            if (startEnd.equalsIgnoreCase("STARTED")) {
                sql = sqlStart;
            } else {
                sql = sqlEnd;
            }

            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                // moveToFirst on an empty result leaves isAfterLast true, so the loop body never
                // runs and an empty map is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long logDate = cursor.getLong(0);
                    String packName = cursor.getString(1);
                    // Rows with a null package name are dropped. getLong returns a primitive that
                    // is then boxed, so logDate itself is never null.
                    if ((logDate != null) && (packName != null)) {
                        addToMap(time, packName, logDate);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return time;
    }

    /**
     * Appends logDate to the package's list, creating the list on the first row for that package.
     * Because rows arrive ordered by logdate, each list stays ascending, and distinct rows may
     * still repeat a time for one package.
     */
    private void addToMap(TreeMap<String, List<Long>> time, String packName, Long logDate) {
        List<Long> startTimeList = new ArrayList<Long>();
        if (time.containsKey(packName)) {
            startTimeList = time.get(packName);
            startTimeList.add(logDate);
            time.put(packName, startTimeList);
        } else {
            startTimeList.add(logDate);
            time.put(packName, startTimeList);
        }
    }

    
}
