/*
 * Seeds the stats table with three default entries when they are missing, and removes six named
 * keys from it. Five of those six keys also appear in DefaultProperties defaults, and its import
 * reads them from stats. So deleteSomeDefaultStats must run after insertMissingDefaultProperties,
 * or the imported values are lost. Each method gets its own database handle, catches and logs any
 * exception, and releases the handle in finally.
 */
package com.solmero.snapdragon.app.data.stats;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.StatsDao;
import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Create the default set of stats.
 */
public class DefaultStats implements StatsConstants{
    
    /**
     * Returns a fresh list on every call, built with an instance initializer on an anonymous
     * ArrayList subclass.
     */
    public static Collection<StatsEntity> get() {
        return new ArrayList<StatsEntity>() {
			private static final long serialVersionUID = 1L;
			{
                add(new StatsEntity(SDA_LAST_DATA_UPLOAD_TIME, SDA_LAST_DATA_UPLOAD_TIME_DEFAULT));
                add(new StatsEntity(SDA_LAST_UPLOADED_EVENT_ID, 0));
                add(new StatsEntity(SDA_LAST_SERVICES_SCHEDULE_TIME, 0L));

            }
        };
    }
    
    /**
     * Existing stats are left unchanged, so the method can be run repeatedly without overwriting
     * stored values.
     */
    public static void insertMissingDefaultStats() {
		BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            StatsDao stats = db.getStatsDao();
            // Get the collection of default stats
            Collection<StatsEntity> defaultStats = get();

            // Check for existing stats, and insert their defaults if missing
            for (StatsEntity stat : defaultStats) {
                String currentStat = stats.getStringValue(stat.getName());
                // Only a null stored value triggers the write, so a stat already holding any value
                // keeps it.
                if (currentStat == null) {
                    stats.update(stat);
                }
            }

        } catch (Exception e) {
            LoggerFactory.getLogger().e("DefaultStats: Error inserting default stats", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }

    /**
     * Each key is checked and deleted on its own, so absent keys are simply skipped. A failure on
     * one key stops the rest, and the error is logged.
     */
    public static void deleteSomeDefaultStats() {
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            StatsDao stats = db.getStatsDao();

            if (stats.queryForId("SDA_FIRST_INSTALL_TIMEZONE") != null) {
                stats.deleteById("SDA_FIRST_INSTALL_TIMEZONE");
            }
            if (stats.queryForId("SDA_FIRST_INSTALL_EULA_ACCEPTED") != null) {
                stats.deleteById("SDA_FIRST_INSTALL_EULA_ACCEPTED");
            }
            if (stats.queryForId("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG") != null) {
                stats.deleteById("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG");
            }
            if (stats.queryForId("SDA_HAS_WARNED_OF_CONFLICTING_APPS") != null) {
                stats.deleteById("SDA_HAS_WARNED_OF_CONFLICTING_APPS");
            }
            if (stats.queryForId("SDA_LEARNING_MODE_EXIT_TIME") != null) {
                stats.deleteById("SDA_LEARNING_MODE_EXIT_TIME");
            }
            if (stats.queryForId("SDA_CIID") != null) {
                stats.deleteById("SDA_CIID");
            }

        } catch (Exception e) {
            LoggerFactory.getLogger().e("DefaultStats: Error deleting stats", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
    }
}
