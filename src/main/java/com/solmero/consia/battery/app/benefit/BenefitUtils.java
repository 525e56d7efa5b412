/*
 * Helper checks and range calculations for the benefit code. They read day counts from the
 * property store and decide whether enough time has passed since leaving initial learning mode.
 * They also merge the global and per-app override time lists into one start time and one end time.
 * The off-charge checks pass straight through to the BenefitFactory singleton. Methods that take a
 * database use the caller's handle; those that take none get one from the factory and release it
 * themselves.
 */
package com.solmero.consia.battery.app.benefit;

import com.solmero.consia.battery.app.benefit.impl.AppOverride;
import com.solmero.consia.battery.app.benefit.impl.GlobalOverride;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BenefitUtils {

    private static final Logger logger = LoggerFactory.getLogger();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);

    /**
     * A stored value below def is raised to def; for example, a stored 0 with def 1 gives 1. The
     * stored long is narrowed to int.
     */
    public static int getNumDays(BatteryAppDatabase db, int def) throws PersistenceException {
        int numDays = Long.valueOf(db.getPropertyDao().getLongValue("AR_BENEFIT_NUM_DAYS")).intValue();
        if (numDays < def) {
            numDays = def;
        }

        logger.d("Number of days for historical data: " + numDays);

        return numDays;
    }

    /**
     * Unlike getNumDays, only a negative stored value is replaced by def, so a stored 0 is kept.
     */
    public static int getNumberLMDays(BatteryAppDatabase db, int def) throws PersistenceException {
        int numLMDays = Long.valueOf(db.getPropertyDao().getLongValue("AR_BENEFIT_NUM_LM_DAYS")).intValue();
        if (numLMDays < 0) {
            numLMDays = def;
        }

        logger.d("Number of Learning Mode days for historical data: " + numLMDays);

        return numLMDays;
    }

    public static boolean isOutILMLongEnough(BatteryAppDatabase db, long currTime) {
        try {
            long exitILMTimeMS = db.getPropertyDao().getLongValue("ILM_EXIT_TIME_ACTUAL");
            // The current time must be strictly later than the exit time plus the learning mode
            // days. With one day and an exit time T, this is true only once currTime passes T +
            // 86,400,000. Any read failure lands in the catch and returns false.
            if ((exitILMTimeMS + (getNumberLMDays(db, 1) * BenefitConstants.NUM_MS_IN_DAY)) < currTime) {
                return true;
            }
            else {
                String benefitCalcStr = dateFormat.format(new Date(exitILMTimeMS + BenefitConstants.NUM_MS_IN_DAY));
                logger.d("Not out ILM long enough to calc benefit, ILM exit time:%s " + 
                        "Benefit will be calculated at:%s", dateFormat.format(new Date(exitILMTimeMS)), benefitCalcStr);
            }
        }
        catch (Exception e) {
            logger.e("Problem with the getting ILM_EXIT_TIME_ACTUAL stat/prop", e);
        }

        return false;
    }

    public static boolean isOutOfLearningModeLongEnough() {
        boolean isLongEnough = false;
        // stays true if the learning mode state could not be read
        boolean outOfLearningMode = true;

        BatteryAppDatabase db = null;
        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();

            outOfLearningMode = IlmUtils.isOutOfLearningMode(db);
            // All three checks must pass; only then does the result take the learning mode state
            // read above.
            if ((db.getPropertyDao().getBooleanValue("ILM_ENABLED") == false) &&
                    isOutILMLongEnough(db, new Date().getTime()) && isOffChargeForLongEnough()) {
                isLongEnough = outOfLearningMode;
            }
        }
        catch (Exception e) {
            // On error the result falls back to that state. It is still true if the failure
            // happened before or during its own read.
            isLongEnough = outOfLearningMode;
            logger.e("Error accessing database", e);
        }
        finally {
            if (db != null) {
                db.release();
            }
        }

        return isLongEnough;
    }

    /**
     * Takes the earliest non-null start across the global and app lists, skipping null lists. A
     * result earlier than minStartTime is raised to minStartTime. If no start is found, the result
     * stays NO_START_TIME. Example: global [500, 300] and app [200] with a minimum of 250 give
     * 200, which is then raised to 250.
     */
    public static Long getMinStartTime(GlobalOverride globalOverride, AppOverride appOverride, Long minStartTime) {
        Long startTime = BenefitConstants.NO_START_TIME;

        // first get the earliest start time from the global override
        List<Long> globalStartTimes = globalOverride.getStartTimes();
        if (globalStartTimes != null) {
            for (Long globalStartTime : globalStartTimes) {
                startTime = (globalStartTime == null || globalStartTime >= startTime) ? startTime : globalStartTime;
            }
        }

        // now see if the app has an earlier start time, if it does then use it
        List<Long> appStartTimes = appOverride.getStartTimes();
        if (appStartTimes != null) {
            for (Long appStartTime : appStartTimes) {
                startTime = (appStartTime != null && appStartTime < startTime) ? appStartTime : startTime;
            }
        }

        startTime = (startTime != BenefitConstants.NO_START_TIME && startTime < minStartTime) ? minStartTime : startTime;

        return startTime;
    }

    /**
     * Takes the latest non-null end across the global and app lists, skipping null lists. If there
     * are no values, the result stays NO_END_TIME.
     */
    public static Long getMaxEndTime(GlobalOverride globalOverride, AppOverride appOverride, Long maxEndTime) {
        Long endTime = BenefitConstants.NO_END_TIME;

        // first get the latest end time from the global override
        List<Long> globalEndTimes = globalOverride.getEndTimes();
        if (globalEndTimes != null) {
            for (Long globalEndTime : globalEndTimes) {
                endTime = (globalEndTime == null || globalEndTime <= endTime) ? endTime : globalEndTime;
            }
        }

        // now see if the app has a later end time, if it does then use it
        List<Long> appEndTimes = appOverride.getEndTimes();
        if (appEndTimes != null) {
            for (Long appEndTime : appEndTimes) {
                endTime = (appEndTime != null && appEndTime > endTime) ? appEndTime : endTime;
            }
        }

        endTime = (endTime != BenefitConstants.NO_END_TIME && endTime < maxEndTime) ? maxEndTime : endTime;

        return endTime;
    }

    /**
     * The factory opens and releases its own database handle for this check.
     */
    public static boolean isOffChargeForLongEnough() {
        return BenefitFactory.getInstance().isOffChargeForLongEnough();
    }

    public static boolean isOffChargeForLongEnough(BatteryAppDatabase db, BenefitType type, Date date) {
        return BenefitFactory.getInstance().isOffChargeForLongEnough(db, BenefitType.APP_REFRESH, date);
    }

}
