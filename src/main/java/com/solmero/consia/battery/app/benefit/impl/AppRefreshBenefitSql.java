package com.solmero.consia.battery.app.benefit.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class handles all the SQL related to the app refresh benefit
 */
public class AppRefreshBenefitSql {
    private SQLiteDatabase db;
    private Long timeNow;
    private static final Logger logger = LoggerFactory.getLogger();
    private BatteryAppDatabase bdb;

    public AppRefreshBenefitSql(BatteryAppDatabase bdb, SQLiteDatabase db, Long now) {
        this.bdb = bdb;
        this.db = db;
        // Every query here is anchored to this fixed now, not the time it runs.
        this.timeNow = now;
    }

    /**
     * Get the global overrides state (started or ended)
     *
     * @param type the type of override: AS_GLOBAL_USER_OVERRIDE
     * @return array of the unique timestamps for a ActionRef = AS_GLOBAL_USER_OVERRIDE and the state, ordered by date
     */
    public List<Long> getGlobalOverrideTimes(String type) {

        Cursor cursor = null;
        List<Long> globalArray = new ArrayList<Long>();

        try {
            // limit to a week
            long oneWeekInMilis = 1000L * 60L * 60L * 24L * 7L; //one week in milliseconds
            long oneWeekBack = timeNow - oneWeekInMilis;
            // here I need to check what the state of the device was all the way back for a week from now
            String sqlQuery = "select distinct logdate" + //0
                    " from BELog where" +
                    " ActionRef = 'AS_GLOBAL_USER_OVERRIDE'" +
                    " and detail = '" + type + "'" +
                    " and scope = 'GLOBAL'" +
                    " and logdate <= " + timeNow +
                    " and logdate >= " + oneWeekBack +
                    " order by logdate asc;";

            // A null cursor leaves the list empty.
            cursor = this.db.rawQuery(sqlQuery, null);

            if (cursor != null) {
                // On an empty result isAfterLast is already true, so the loop is skipped and the
                // list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long time = cursor.getLong(0);
                    //make each time unique
                    if (!globalArray.contains(time)) {
                        globalArray.add(time);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                // Closed in finally so the cursor is released even when reading throws.
                cursor.close();
            }
        }

        return globalArray;
    }

    /**
     * Get the app block/allow override info
     *
     * @param type AS_PER_APP_USER_OVERRIDE type of an override
     * @return the map which has unique start times as values and pkg as key.
     */
    public Map<String, List<Long>> getAppOverrideTimes(String type) {

        Cursor cursor = null;
        // TreeMap keeps packages sorted by name; each package's times stay ascending because rows
        // arrive ordered by logdate.
        TreeMap<String, List<Long>> appMap = new TreeMap<String, List<Long>>();

        try {
            // limit to a week
            long oneWeekInMilis = 1000L * 60L * 60L * 24L * 7L; //one week in milliseconds
            long oneWeekBack = timeNow - oneWeekInMilis;
            // here I need to check what the state of the app was all the way back for a week from now
            String sqlQuery = "select distinct " +
                    //0 will be the date time value, 1 will be the pkg
                    "logdate, packageName" +
                    " from BELog where" +
                    " ActionRef = 'PER_APP_USER_OVERRIDE'" +
                    " and detail = '" + type + "'" +
                    " and scope = 'APP'" +
                    " and logdate <= " + timeNow +
                    " and logdate >= " + oneWeekBack +
                    " order by logdate asc;";

            cursor = this.db.rawQuery(sqlQuery, null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    Long time = cursor.getLong(0);
                    String app = cursor.getString(1);

                    if ((time != null) && (app != null)) {
                        addToMap(appMap, app, time);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return appMap;
    }

    /**
     * Add to the map as a list, so each key could have more then 1 time stamp
     *
     * @param appMap the app map containing the app name keys and the time value
     * @param app    the app key
     * @param time   the time value
     */
    private void addToMap(Map<String, List<Long>> appMap, String app, Long time) {
        // Appends in place, so ascending input gives ascending lists per key; repeated times are
        // kept.
        List<Long> appTime = new ArrayList<Long>();
        // check if the app already exists in the map
        if (appMap.containsKey(app)) {
            // get the list of existing times and add the new one to it
            List<Long> list = appMap.get(app);
            list.add(time);
            appMap.put(app, list);
        } else {
            appTime.add(time);
            appMap.put(app, appTime);
        }
    }

    /**
     * This will return the number of applications for a given mode. It can also check if app is in LM.
     *
     * @param appMode    the mode states
     * @param isLearning represents if the app is in LM or not
     * @return the numbers of apps for given mode if the app is in LM or not
     */
    public List<String> getNumberOfApps(String appMode, boolean isLearning) {
        List<String> apps = new ArrayList<String>();
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer("select pkg from AppRefreshState where mode = '" + appMode + "'");
            if (!isLearning) {
                sb.append(" and learning = 0"); // not in learning mode
            } else {
                sb.append(" and learning = 1"); // in learning mode
            }

            // if it is not in LM, then ensure it has spent some time in LM by verifying the LM date
            if (!isLearning) {
                // Apps out of learning mode only count once they left it more than minLMDays ago.
                // Example: minLMDays 2 requires learningExitDate before now minus 172,800,000 ms.
                long minLMDays = BenefitUtils.getNumberLMDays(bdb, 1);
                long minTime = timeNow - (86400000L * minLMDays);
                // the exit time needs to be less then the min time
                sb.append(" and learningExitDate < " + minTime);
            }

            sb.append(";");
            String query = sb.toString();
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Packages are added as read; this query has no distinct or order by, so order
                    // and repeats follow the table.
                    String appPackage = cursor.getString(0);
                    apps.add(appPackage);
                    cursor.moveToNext();
                }
            }
        } catch (PersistenceException pe) {
            // Only PersistenceException is handled here; apps read before it are still returned,
            // and other exceptions propagate.
            logger.e("AppRefreshBenefitSql: getNumOfAPPs() error", pe);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return apps;
    }

    /**
     * Load the sync on maps: syncOnTimes without the 'B2' references, syncOnTimesAll with all of them
     *
     * @param syncOnTimes
     * @param syncOnTimesAll
     * @param timeNow        the time now in milliseconds
     * @param time24HrsAgo   the time of the last 24 Hrs prior to Now in milliseconds
     * @param globalOverride
     * @param appOverride
     */
    public void populateSyncOnMaps(SortedMap<String, List<Long>> syncOnTimes, SortedMap<String, List<Long>> syncOnTimesAll,
                                   Long timeNow, Long time24HrsAgo, GlobalOverride globalOverride, AppOverride appOverride) {
        Cursor cursor = null;
        try {
            // Window excludes time24HrsAgo and includes now, unlike the week queries, which
            // include both ends.
            String sqlQuery = "select distinct logdate, packageName, ActionRef" + //0, 1, 2
                    " from BELog" +
                    " where ActionRef in " +
                    // sync on reference ids
                    "('B2','B5','B7','C5','C6')" +
                    " and detail = 'ON'" +
                    " and logdate > " + time24HrsAgo +
                    " and logdate <= " + timeNow +
                    " order by logdate asc;";

            cursor = db.rawQuery(sqlQuery, null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    Long time = cursor.getLong(0);
                    String pkg = cursor.getString(1);
                    if ((time != null) && (pkg != null)) {

                        String nameRef = cursor.getString(2);
                        // syncOnTimes leaves out B2 rows while syncOnTimesAll receives every row.
                        if (!"B2".equals(nameRef)) {
                            addToMap(syncOnTimes, pkg, time);
                        }
                        addToMap(syncOnTimesAll, pkg, time);
                    }

                    cursor.moveToNext();
                } // cursor has more data
            } // cursor != null

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Load the sync off maps: syncOffTimes with all the references, syncOffTimesAll without the 'B2' references
     *
     * @param syncOffTimes
     * @param syncOffTimesAll
     * @param timeNow         the time now in milliseconds
     * @param time24HrsAgo    the time of the last 24 Hrs prior to Now in milliseconds
     * @param globalOverride
     * @param appOverride
     */
    public void populateSyncOffMaps(SortedMap<String, List<Long>> syncOffTimes, SortedMap<String, List<Long>> syncOffTimesAll,
                                    Long timeNow, Long time24HrsAgo, GlobalOverride globalOverride, AppOverride appOverride) {

        Cursor cursor = null;
        try {

            // Same window bounds as the sync-on query.
            String sqlQuery = "select distinct logdate, packageName, ActionRef" + //0, 1, 2
                    " from BELog" +
                    " where ActionRef in " +
                    // sync off reference ids
                    "('B2', 'B4','B7','C4','C7')" +
                    " and detail = 'OFF'" +
                    " and logdate > " + time24HrsAgo +
                    " and logdate <= " + timeNow +
                    " order by logdate asc;";

            cursor = db.rawQuery(sqlQuery, null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    Long time = cursor.getLong(0);
                    String pkg = cursor.getString(1);

                    if ((time != null) && (pkg != null)) {

                        // The B2 split is the reverse of populateSyncOnMaps: syncOffTimes receives
                        // every row and syncOffTimesAll leaves out B2.
                        addToMap(syncOffTimes, pkg, time);

                        String nameRef = cursor.getString(2);

                        if (!"B2".equals(nameRef)) {
                            addToMap(syncOffTimesAll, pkg, time);
                        }

                    }
                    cursor.moveToNext();
                } // cursor has more data
            } // cursor != null

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unique timestamps, ascending, of global B2 rows logged by BE for APP_REFRESH with the given
     * detail, from one week back up to now.
     */
    public List<Long> getGlobalChargeTimes(String type) {
        Cursor cursor = null;
        List<Long> globalArray = new ArrayList<Long>();
        try {
            // limit to a week
            long oneWeekInMilis = 1000L * 60L * 60L * 24L * 7L; //one week in milliseconds
            // Same one-week look-back as the override queries, independent of the benefit window.
            long oneWeekBack = timeNow - oneWeekInMilis;

            String sqlQuery = null;

            // here I need to check what the state of the device was all the way back for a week from now
            sqlQuery = "select distinct logdate" + //0
                    " from BELog" +
                    " where ActionRef = 'B2'" +
                    " and detail = '" + type + "'" +
                    " and scope = 'GLOBAL'" +
                    " and actor = 'BE'" +
                    " and action = 'APP_REFRESH'" +
                    " and logdate <= " + timeNow +
                    " and logdate >= " + oneWeekBack +
                    " order by logdate asc;";

            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long time = cursor.getLong(0);
                    //make each time unique
                    if (!globalArray.contains(time)) {
                        globalArray.add(time);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return globalArray;
    }
}
