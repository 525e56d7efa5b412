package com.solmero.consia.battery.app.benefit;

import com.solmero.consia.battery.app.benefit.impl.AppRefreshBenefit;
import com.solmero.consia.battery.app.benefit.impl.WifiBenefit;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton. Every log-only APP_REFRESH call overwrites the hourly fields, so they always hold the
 * most recent run's figures.
 */
public class BenefitFactory {

    private static BenefitFactory instance = new BenefitFactory();
    private Logger logger = LoggerFactory.getLogger();

    private Map<String, List<Integer>> appHrlySyncMins = new HashMap<String, List<Integer>>();
    private List<Integer> hrlyAppsAllowPercent = new ArrayList<Integer>();

    private BenefitFactory() {

    }

    public static BenefitFactory getInstance() {
        return instance;
    }

    /**
     * Gets the current extended percentage battery life in a given day from the AppRefresh
     * and Wifi modules combined
     * 
     * @return the current extended percentage battery life in a given day
     */
    public int getBenefit() {
        // Stays 0 while the device is in learning mode, and also when any read below fails.
        int retVal = 0;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();

        try {
            if (!IlmUtils.isInLearningMode(db)) {
                long totalBenefit = 0L;

                long arBenefitPercentage =
                        db.getPropertyDao().getLongValue("AR_USER_BENEFIT_PERCENT_OF_OVERALL");
                // Wifi gets the remainder; for example, 60 for app refresh leaves 40 for Wifi.
                long wifiBenefitPercentage = 100 - arBenefitPercentage;

                if (BenefitUtils.isOutILMLongEnough(db, new Date().getTime())) {
                    int benefit = getBenefit(BenefitType.APP_REFRESH);

                    logger.d("BenefitFactory.getBenefit: AR benefit = " + benefit);
                    // Negative feature benefits are clamped to zero so they cannot reduce the
                    // total.
                    if (benefit < 0) {
                        benefit = 0;
                    }

                    // Widened to long before multiplying. The division truncates: 60 * 25 / 100 =
                    // 15, and 60 * 7 / 100 = 4.
                    long arShare = (arBenefitPercentage * (long)benefit) / 100L;
                    totalBenefit += arShare;

                    int wifiBenefit = getBenefit(BenefitType.WIFI);

                    logger.d("BenefitFactory.getBenefit: Wifi benefit = " + wifiBenefit);
                    if (wifiBenefit < 0) {
                        wifiBenefit = 0;
                    }

                    long wifiShare = (wifiBenefitPercentage * (long)wifiBenefit) / 100L;
                    totalBenefit += wifiShare;

                    retVal = Long.valueOf(totalBenefit).intValue();

                    logger.d("BenefitFactory.getBenefit: AR benefit = "
                            + arShare
                            + " (("
                            + arBenefitPercentage
                            + " (AR_USER_BENEFIT_PERCENT_OF_OVERALL) * "
                            + benefit
                            + " (AR benefit)) / 100) + "
                            + wifiShare
                            + " (("
                            + wifiBenefitPercentage
                            + " * "
                            + wifiBenefit + " (Wifi benefit)) / 100)");
                }
                else {
                    logger.d("BenefitFactory.getBenefit: not out of Initial Learning Mode (ILM) long enough, so benefit number will not be calculated, will be set to: "
                            + wifiBenefitPercentage);
                    // Until the post-learning period has passed, the Wifi percentage itself is
                    // reported, for example 40 when the app refresh share is 60.
                    retVal = Long.valueOf(wifiBenefitPercentage).intValue();
                }
            }
            else {
                logger.d("BenefitFactory.getBenefit: not out of Initial Learning Mode (ILM), so benefit number will not be calculated, will be set to: "
                        + retVal);
            }
        }
        catch (Exception e) {
            logger.e("BenefitFactory.getBenefit: Failed to get benefit", e);
        }
        finally {
            // The nested getBenefit(type) calls take and release their own handles; this releases
            // only the one acquired above.
            db.release();
        }

        return retVal;
    }

    /**
     * Gets the per-app hourly sync minutes recorded by the last log-only
     * app refresh benefit calculation.
     * 
     * @return Map of app names to their hourly sync minutes
     */
    public Map<String, List<Integer>> getAppHrlySyncMins() {
        // Returns the stored reference itself, not a copy.
        return appHrlySyncMins;
    }

    public void setAppHrlySyncMins(Map<String, List<Integer>> appHrlySyncMins) {
        this.appHrlySyncMins = appHrlySyncMins;
    }

    /**
     * Gets the hourly percentages of apps allowed, recorded by the last
     * log-only app refresh benefit calculation.
     * 
     * @return the hourly allow percentages
     */
    public List<Integer> getHrlyAppsAllowPercent() {
        return hrlyAppsAllowPercent;
    }

    public void setHrlyAppsAllowPercent(List<Integer> percent) {
        hrlyAppsAllowPercent = percent;
    }

    /**
     * Get the amount that the device benefited for a single day from the given benefit type
     *
     * @param type the type of benefit to measure
     * @return the amount of the benefit
     */
    public int getBenefit(BenefitType type) {
        return getBenefit(type, false);
    }

    /**
     * Get the amount that the device benefited for a single day from the given benefit type
     *
     * @param type the type of benefit to measure
     * @param logOnly when true, the app refresh hourly sync minutes and allow
     * percentages are also recorded
     * @return the amount of the benefit
     */
    public int getBenefit(BenefitType type, boolean logOnly) {
        // A null type, or a type with no branch below, yields 0.
        int benefit = 0;

        if (type == BenefitType.APP_REFRESH) {
            BatteryAppDatabase db = null;
            try {
                // This handle is taken and released here, independent of any handle the caller
                // holds.
                db = BatteryAppDatabaseFactory.getInstance().getDb();

                AppRefreshBenefit arBenefit = new AppRefreshBenefit(db, logOnly);
                benefit = arBenefit.getBenefit();

                if (logOnly) {
                    //get app sync mins/allow percent and set it
                    setAppHrlySyncMins(arBenefit.getAppHrlySyncMins());
                    setHrlyAppsAllowPercent(arBenefit.getHrlyAppsAllowPercent());
                }
            }
            finally {
                if (db != null) {
                    db.release();
                }
            }
        }
        else if (type == BenefitType.WIFI) {
            // The Wifi path takes no database handle here.
            WifiBenefit benefitWifi = new WifiBenefit();
            benefit = benefitWifi.getBenefit();
        }

        return benefit;
    }

    public int getBenefit(BatteryAppDatabase db, BenefitType type, Date date) {
        return getBenefit(db, type, date, false);
    }

    /**
     * The caller supplies and owns db; nothing is released here. date selects the day to measure.
     */
    public int getBenefit(BatteryAppDatabase db, BenefitType type, Date date, boolean logOnly) {
        int benefit = 0;

        if (type == BenefitType.APP_REFRESH) {
            AppRefreshBenefit arBenefit = new AppRefreshBenefit(db, date, logOnly);
            benefit = arBenefit.getBenefit();

            if (logOnly) {
                //get app sync mins/allow percent and set it
                setAppHrlySyncMins(arBenefit.getAppHrlySyncMins());
                setHrlyAppsAllowPercent(arBenefit.getHrlyAppsAllowPercent());
            }
        }
        else if (type == BenefitType.WIFI) {
            WifiBenefit benefitWifi = new WifiBenefit();
            benefit = benefitWifi.getBenefit(db, date);
        }

        return benefit;
    }

    /**
     * Tells you the off charge phase is correct for calculating benefits.
     * @return true if the device has been off charge long enough
     */
    public boolean isOffChargeForLongEnough() {
        // Off-charge duration is judged only through the app refresh calculation.
        BatteryAppDatabase db = null;

        try {
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            AppRefreshBenefit backoffBenefit = new AppRefreshBenefit(db, false);
            return backoffBenefit.isOffChargeForLongEnough();
        }
        finally {
            if (db != null) {
                db.release();
            }
        }
    }

    public boolean isOffChargeForLongEnough(BatteryAppDatabase db, BenefitType type, Date date) {
        if (type == BenefitType.APP_REFRESH) {
            AppRefreshBenefit backoffBenefit = new AppRefreshBenefit(db, date, false);
            return backoffBenefit.isOffChargeForLongEnough();
        }
        else {
            // Only app refresh has an off-charge condition, so every other type passes.
            return true;
        }
    }

}
