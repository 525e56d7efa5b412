package com.solmero.consia.battery.app.handlers.ilm;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;

public final class IlmUtils {

    private IlmUtils() { }

    /**
     * Returns whether we are within initial learning period for data collection.
     */
    public static boolean isInLearningMode(BatteryAppDatabase db) throws Exception {
           // Any DAO failure propagates to the caller; no default is applied here.
           return db.getPropertyDao().getBooleanValue("ILM_ENABLED");
    }

    /**
     * Convenience method for anyone who might just care whether ILM has been completed.
     */
    public static boolean isOutOfLearningMode() {
        // Stays false on a persistence error, so a failure reads the same as still learning.
        boolean outOfLearningMode = false;
        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            outOfLearningMode = isOutOfLearningMode(db);
        } catch (PersistenceException e) {
            e.printStackTrace();
        } finally {
            // Releases only if getDb succeeded.
            if (db != null) {
                db.release();
            }
        }
        return outOfLearningMode;
    }

    /**
     * Returns whether we are out of the initial learning period for data collection.
     */
    public static boolean isOutOfLearningMode(BatteryAppDatabase db) throws PersistenceException {
        // Both conditions are required. For example, a flag of false with an actual exit time of 0
        // returns false, and isInLearningMode also returns false for that state.
        return !db.getPropertyDao().getBooleanValue("ILM_ENABLED")
                && db.getPropertyDao().getLongValue("ILM_EXIT_TIME_ACTUAL") > 0;

    }
}
