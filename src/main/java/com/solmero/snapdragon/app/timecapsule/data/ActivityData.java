/*
 * Gathers 24 hours of device activity ending at the last full hour: battery, Wi-Fi, LPM, IPB and
 * app refresh figures, each as a summary number plus a series. The constructor fixes the time
 * window and builds an ML data reader for it; loadData then fills every field from a lazily
 * prepared ML data processor, from log rows read from the app database, and from the benefit
 * factory, timing and logging each step. The getters only return what loadData stored, so call it
 * first; the per-app usage series is computed on demand from the same cached processor.
 */
package com.solmero.snapdragon.app.timecapsule.data;

import com.solmero.consia.battery.app.benefit.BenefitFactory;
import com.solmero.consia.battery.app.benefit.BenefitType;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.timecapsule.data.IPBDataSeries;
import com.solmero.consia.battery.app.timecapsule.data.IPBDataSummary;
import com.solmero.consia.battery.app.timecapsule.data.LPMDataSeries;
import com.solmero.consia.battery.app.timecapsule.data.LPMDataSummary;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.timecapsule.TimeCapsuleMlDataReader;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public final class ActivityData {

    /**
     * Resolved once when the class loads and shared by every instance as the ML data folder.
     */
    private static final File mlFileDir = MLPredictUtils.getRootDir();
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Both ends are milliseconds since the epoch and stay fixed for the object's life, so a later
     * loadData still covers the window chosen at construction.
     */
    private final long timelineEndTime;
    private final long timelineStartTime;

    private final TimeCapsuleMlDataReader timeCapsuleMlDataReader;

    private long battLevelSummary;
    private List<Integer> battLevelSeries;
    private long wifiConnectedSummary;
    private List<Integer> wifiConnectedSeries;
    private long wifiRadioOnSummary;
    private List<Integer> wifiRadioOnSeries;

    private long lpmSummary;
    private List<Integer> lpmSeries;
    private long ipbSummary;
    private List<Integer> ipbSeries;

    private long appRefreshSummary;
    private List<Integer> appRefreshSeries;
    private Map<String, List<Integer>> appRefreshAppSyncSeriesMap;

    /**
     * Cached processor; null until first needed by prepareMlDataProcessor.
     */
    private TimeCapsuleMlDataReader.TimeCapsuleMlDataProcessor mlDataProcessor;

    public ActivityData() throws Exception {
        timelineEndTime = getTimelineEndTime();
        // timeline covers the 24 hours before the current full hour
        timelineStartTime = timelineEndTime - 86400000L;

        // The reader gets the same end time as the database queries below.
        timeCapsuleMlDataReader = new TimeCapsuleMlDataReader(mlFileDir, timelineEndTime, 1);
    }

    public void loadData() throws Exception {
        BatteryAppDatabase batteryDb = BatteryAppDatabaseFactory.getInstance().getDb();
        // The database handle is released in the finally block, so it is let go even when a step
        // throws; fields set before the failure keep their new values and later ones keep their
        // old ones.
        try {
            long st = System.currentTimeMillis();
            // Prepared before the series steps so its one-time cost is timed apart from them;
            // later calls reuse the cached instance.
            TimeCapsuleMlDataReader.TimeCapsuleMlDataProcessor processor = prepareMlDataProcessor();
            long et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: prepareMlDataProcessor took (ms): " + (et - st));

            st = System.currentTimeMillis();
            battLevelSummary = processor.processBatteryChargingDuration();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: mlDataProcessor.processBatteryChargingDuration took (ms): " + (et - st));

            st = System.currentTimeMillis();
            battLevelSeries = processor.processBatteryLevelSeries();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: mlDataProcessor.processBatteryLevelSeries took (ms): " + (et - st));

            st = System.currentTimeMillis();
            wifiConnectedSummary = processor.processWifiConnectionDuration();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: mlDataProcessor.processWifiConnectionDuration took (ms): " + (et - st));

            st = System.currentTimeMillis();
            wifiConnectedSeries = processor.processWifiConnectionSeries();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: mlDataProcessor.processWifiConnectionSeries took (ms): " + (et - st));

            st = System.currentTimeMillis();
            wifiRadioOnSummary = processor.processWifiRadioOnDuration();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: mlDataProcessor.processWifiRadioOnDuration took (ms): " + (et - st));

            st = System.currentTimeMillis();
            wifiRadioOnSeries = processor.processWifiRadioOnSeries();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: mlDataProcessor.processWifiRadioOnSeries took (ms): " + (et - st));


            // One query feeds both the LPM summary and series, and the query itself lies outside
            // the timed block.
            List<BELogEntity> lpmlogs = getLpmBeLogs(batteryDb);
            st = System.currentTimeMillis();
            lpmSummary = new LPMDataSummary(timelineEndTime, lpmlogs).getDataSummary();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: LPMDataSummary.getDataSummary took (ms): " + (et - st));

            st = System.currentTimeMillis();
            lpmSeries = new LPMDataSeries(timelineEndTime, lpmlogs).getDataSeries();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: LPMDataSeries.getDataSeries took (ms): " + (et - st));

            // Same pattern for IPB: one query for the listed labels feeds both the summary and the
            // series.
            List<BELogEntity> ipblogs = getIPBBELogs(batteryDb);
            st = System.currentTimeMillis();
            ipbSummary = new IPBDataSummary(timelineEndTime, ipblogs).getDataSummary();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: IPBDataSummary.getDataSummary took (ms): " + (et - st));

            st = System.currentTimeMillis();
            ipbSeries = new IPBDataSeries(timelineEndTime, ipblogs).getDataSeries();
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: IPBDataSeries.getDataSeries took (ms): " + (et - st));


            BenefitFactory benefitFactory = BenefitFactory.getInstance();
            st = System.currentTimeMillis();
            appRefreshSummary = benefitFactory.getBenefit(BenefitType.APP_REFRESH, true);
            et = System.currentTimeMillis();
            logger.d("ActivityData.loadData: BenefitFactory.getBenefit took (ms): " + (et - st));
            appRefreshSeries = benefitFactory.getHrlyAppsAllowPercent();
            appRefreshAppSyncSeriesMap = benefitFactory.getAppHrlySyncMins();
        } finally {
            batteryDb.release();
        }
    }

    private TimeCapsuleMlDataReader.TimeCapsuleMlDataProcessor prepareMlDataProcessor() throws Exception {
        // Lazy init: the first caller, loadData or getAppRefreshAppUseSeries, pays the preparation
        // cost and later calls get the same object.
        if (mlDataProcessor == null) {
            mlDataProcessor = timeCapsuleMlDataReader.prepareMlDataProcessor();
        }

        return mlDataProcessor;
    }

    private long getTimelineEndTime() {
        // Truncates the current time to the start of its hour in the default time zone; for
        // example 14:37:12.500 gives 14:00:00.000, and the window then starts 24 hours before
        // that.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private List<BELogEntity> getLpmBeLogs(BatteryAppDatabase batteryDb) throws Exception {
        // Asks for global log rows between the window bounds that carry the LPM labels given.
        return batteryDb.getBELogDao().getGlobalBELogsWithinRange(
                timelineStartTime, timelineEndTime, "LPM", "LPM");
    }

    private List<BELogEntity> getIPBBELogs(BatteryAppDatabase batteryDb) throws Exception {
        return batteryDb.getBELogDao().getGlobalBELogsWithinRange(
                timelineStartTime, timelineEndTime, "APP_REFRESH", "C4", "C5", "C6", "C7", "B2 & C2");
    }

    public long getBattLevelSummary() {
        return battLevelSummary;
    }

    public List<Integer> getBattLevelSeries() {
        return battLevelSeries;
    }

    public long getWifiConnectedSummary() {
        return wifiConnectedSummary;
    }

    public List<Integer> getWifiConnectedSeries() {
        return wifiConnectedSeries;
    }

    public long getWifiRadioOnSummary() {
        return wifiRadioOnSummary;
    }

    public List<Integer> getWifiRadioOnSeries() {
        return wifiRadioOnSeries;
    }

    public long getLpmSummary() {
        return lpmSummary;
    }

    public List<Integer> getLpmSeries() {
        return lpmSeries;
    }

    public long getIpbSummary() {
        return ipbSummary;
    }

    public List<Integer> getIpbSeries() {
        return ipbSeries;
    }

    public long getAppRefreshSummary() {
        // Negative values from the benefit factory are reported as zero; for example -1 gives 0
        // while 35 stays 35.
        return appRefreshSummary >= 0 ? appRefreshSummary : 0;
    }

    public List<Integer> getAppRefreshSeries() {
        return appRefreshSeries;
    }

    public List<Integer> getAppRefreshAppSyncSeries(String appName) {
        // Returns null for an app name with no entry in the map; before loadData the map itself is
        // null and this call throws NullPointerException.
        return appRefreshAppSyncSeriesMap.get(appName);
    }

    public List<Integer> getAppRefreshAppUseSeries(String appName) throws Exception {
        // Computed on each call, not stored, using the cached processor; this works even before
        // loadData because it prepares the processor itself.
        long st = System.currentTimeMillis();
        List<Integer> result = prepareMlDataProcessor().processAppRefreshUsageSeries(appName);
        long et = System.currentTimeMillis();
        logger.d("ActivityData.getAppRefreshAppUseSeries: mlDataProcessor.processAppRefreshUsageSeries took (ms): " + (et - st));
        return result;
    }
}
