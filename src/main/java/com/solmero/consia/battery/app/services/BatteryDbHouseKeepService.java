/*
 * Purges old log rows and compacts the database file when purging is enabled and enough time has
 * passed since the last purge. The override of the DatabaseHouseKeepService cleanup hook reads
 * PURGE_ENABLED and PURGE_MIN_INTERVAL from the properties and the last purge time from the
 * key-value store. It then cleans up the log table, records the new purge time and compacts the
 * file at batteryAppDBPath.
 */
package com.solmero.consia.battery.app.services;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.utils.DbFileUtils;
import com.solmero.consia.data.housekeep.DatabaseHouseKeepService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class BatteryDbHouseKeepService extends DatabaseHouseKeepService {

    private static final Logger logger = LoggerFactory.getLogger();
    private static final DbFileUtils dbFileUtils = DbFileUtils.getInstance();
    public static final String batteryAppDBPath = "/data/data/com.solmero.snapdragon.app/databases/ConsiaBatteryApp.db";
    public BatteryDbHouseKeepService() {
        super("BatteryDbHouseKeepService");
    }

    @Override
    protected void performDatabaseCleanUpIfRequired() {
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            boolean purgeEnabled = db.getPropertyDao().getBooleanValue("PURGE_ENABLED");

            if (purgeEnabled) {
                long lastPurgeTimestamp = db.getKeyValueDao().getLongValue("LAST_PURGE_TIMESTAMP");
                long currentTimestamp = System.currentTimeMillis();
                long minPurgeInterval = db.getPropertyDao().getLongValue("PURGE_MIN_INTERVAL");

                // The interval must be strictly exceeded. For example, a last purge at 1000000,
                // now 4600000 and an interval of 3600000 give a difference of 3600000, which is
                // not greater, so nothing runs.
                long timeDiff = currentTimestamp - lastPurgeTimestamp;

                if (timeDiff > minPurgeInterval) {
                    db.getBELogDao().performTableHouseKeeping();
                    // The purge time is recorded before compaction, so a compaction failure, which
                    // is caught below, does not repeat the purge on the next run.
                    db.getKeyValueDao().setValue("LAST_PURGE_TIMESTAMP", String.valueOf(currentTimestamp));
                    if (dbFileUtils != null && db != null) {
                        long startTime1 = System.currentTimeMillis();
                        dbFileUtils.compactDatabaseFile(this, batteryAppDBPath, db);
                        long endTime1 = System.currentTimeMillis();
                        long differenceTime1 = endTime1 - startTime1;
                        logger.d("BatteryDbHouseKeepService compacting db took: " + differenceTime1 + " ms");
                    }
                }
            }

        } catch (Exception e) {
            logger.e(getClass().getSimpleName() + ": failed to perform database cleanup", e);
        } finally {
            // The database is released once whether the cleanup ran, was skipped or failed.
            if (db != null)
                db.release();
        }
    }
}
