package com.solmero.consia.battery.app.benefit.impl;

import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.battery.app.benefit.Benefit;
import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Benefit is the percentage of the look-back window in which both GLOBAL_ENABLED and
 * WIFI_MGMT_ENABLED were on.
 */
public class WifiBenefit implements Benefit {
    
    private static final Logger logger = LoggerFactory.getLogger();
    private int numberOfDays = 1;
    private BatteryAppDatabase database;
    private Date dateNow;
    private SQLiteDatabase db;
    /**
     * The Calendar is reused across calls, and setTime resets it each time.
     */
    private Calendar cal = Calendar.getInstance();
    private Long time24HrsAgo;
    
    public WifiBenefit() {
    }
    
    /**
     * The stored database and date are kept for later no-argument calls.
     */
    public int getBenefit(BatteryAppDatabase database, Date dtNow) {
        this.database = database;
        this.dateNow = dtNow;
        return getBenefit();
    }

    @Override
    public int getBenefit() {
        // Any exception is logged and 0 is returned, unless it occurs after the percentage is
        // assigned.
        BatteryAppDatabase dbtemp = null;
        int wifiBenefit = 0;
        
        try {
            long startTime = new Date().getTime();
            logger.d("WifiBenefit.getBenefit: getting wifi benefit started at: " + startTime);
            
            if (database == null) {
                dbtemp = BatteryAppDatabaseFactory.getInstance().getDb();
                // The field keeps this factory database after the finally block releases it, so
                // later calls take the else branch.
                database = dbtemp;
                db = database.getReadableDatabase();
            } else {
                db = database.getReadableDatabase();
            }
            numberOfDays = BenefitUtils.getNumDays(database, 1);
            // Once set, dateNow is reused by later calls, so they measure the same instant.
            dateNow = (dateNow == null) ? new Date() : dateNow;
            
            cal.setTime(dateNow);
            // Subtracts calendar days, so across a daylight-saving change the window can differ
            // from the numberOfDays times 86,400,000 ms used as the divisor.
            cal.add(Calendar.DATE, -numberOfDays);
            
            Date time24HrsAgoDate = cal.getTime();
            time24HrsAgo = time24HrsAgoDate.getTime();
            
            logger.d("WifiBenefit.getBenefit: date now: " + dateNow + " time now: " + dateNow.getTime());
            logger.d("WifiBenefit.getBenefit: date 24 Hours ago: " + time24HrsAgoDate + " time 24 Hours ago: " + time24HrsAgo);
            
            WifiBenefitSql wifiBenefitSql = new WifiBenefitSql(db, dateNow.getTime(), time24HrsAgo);
            
            //1. Calculate periods of time when master switch was on
            Map<Long, Long> masterSwitchOnPeriods = getBeMasterSwitchOnPeriods(wifiBenefitSql);
            
            //2. Calculate periods of time when wifi switch was on
            Map<Long, Long> wifiSwitchOnPeriods = getBeWifiSwitchOnPeriods(wifiBenefitSql, masterSwitchOnPeriods);
            
            //3. Calculate the total wifi management on time in those periods
            long totalWifiManagementOnTimeInBenefitPeriod = 0L;
            for (Long startTimeWifiOn : wifiSwitchOnPeriods.keySet()) {
                Long endTimeWifiOn = wifiSwitchOnPeriods.get(startTimeWifiOn);
                totalWifiManagementOnTimeInBenefitPeriod = totalWifiManagementOnTimeInBenefitPeriod + endTimeWifiOn.longValue() - startTimeWifiOn.longValue();
            }
            
            //4. Convert that to benefit % over number of days
            long numberOfDays24Hr = 86400000L * numberOfDays;
            // For example, 6 hours on over 1 day is 21,600,000 / 86,400,000 = 0.25, which gives
            // 25.
            wifiBenefit = (int) Math.round(((double)totalWifiManagementOnTimeInBenefitPeriod / numberOfDays24Hr) * 100);
            
            logger.d("WifiBenefit.getBenefit: calculating wifi benefit % with total wifi management minutes " + (totalWifiManagementOnTimeInBenefitPeriod / 60000) + " over " + numberOfDays + " days");
            logger.d("WifiBenefit.getBenefit: wifi benefit %: " + wifiBenefit);
            
            Long endTime = new Date().getTime();
            logger.d("WifiBenefit.getBenefit: getting wifi benefit finished at: " + endTime + " and took (ms): " + (endTime - startTime));
        } catch (Exception e) {
            logger.e("WifiBenefit.getBenefit: error", e);
        } finally {
            if (dbtemp != null) {
                dbtemp.release();
            }
        }
        
        return wifiBenefit;
    }
    
    private Map<Long, Long> getBeMasterSwitchOnPeriods(WifiBenefitSql wifiBenefitSql) throws PersistenceException {
        List<Long> masterSwitchOnTimes = wifiBenefitSql.getMasterSwitchTimes(true);
        List<Long> masterSwitchOffTimes = wifiBenefitSql.getMasterSwitchTimes(false);
        
        return resolveBeMasterSwitchOnPeriods(masterSwitchOnTimes, masterSwitchOffTimes);
    }
    
    //resolve periods of time when master switch (global enable/disable) was on.
    private Map<Long, Long> resolveBeMasterSwitchOnPeriods(List<Long> masterSwitchOnTimes, 
            List<Long> masterSwitchOffTimes) throws PersistenceException {
        // The current setting is used only when no switch event falls in the window.
        boolean masterSwitchValue = database.getPropertyDao().getBooleanValue("GLOBAL_ENABLED");
        Map<Long, Long> masterSwitchOnPeriods = new HashMap<Long, Long>();
        
        long startTimeMasterSwitchOn = -1; long endTimeMasterSwitchOn = -1;
        // Only the first on and first off are compared to infer the state before the first event.
        if (masterSwitchOnTimes.size() > 0) {
            startTimeMasterSwitchOn = masterSwitchOnTimes.get(0);
        }
        if (masterSwitchOffTimes.size() > 0) {
            endTimeMasterSwitchOn = masterSwitchOffTimes.get(0);
        }
        
        if (startTimeMasterSwitchOn == -1 && endTimeMasterSwitchOn == -1) {
            //global enable switch did not change in this window, so if setting is on then entire period is on
            if (masterSwitchValue) {
                logger.d("WifiBenefit.getBeMasterSwitchOnPeriods: the GLOBAL_ENABLED setting was true for the entire wifi benefit calculation period (" + new Date(time24HrsAgo) + " to " + dateNow + ")");
                masterSwitchOnPeriods.put(time24HrsAgo, dateNow.getTime());
            } else {
                logger.d("WifiBenefit.getBeMasterSwitchOnPeriods: the GLOBAL_ENABLED setting was false for the entire wifi benefit calculation period (" + new Date(time24HrsAgo) + " to " + dateNow + ")");
            }
        } else {
            //check to make sure we account for period before first on time
            if (startTimeMasterSwitchOn == -1
                            || (endTimeMasterSwitchOn != -1 && startTimeMasterSwitchOn > endTimeMasterSwitchOn)) {
                //we want whatever the property value was before the first timestamp, which is the inverse of whatever they did in the first timestamp
                //if they switched off at the first timestamp then they were on before that
                masterSwitchOnTimes.add(0, new Long(time24HrsAgo));
            }
            
            //if the setting was on, then the on states represent the timestamps when it was on
            for (int i = 0; i < masterSwitchOnTimes.size(); i++) {
                // On i pairs with off i by position, and an unmatched on runs to dateNow. With
                // window 0..100, ons [30] and offs [10], an on at 0 is inserted, giving periods
                // 0–10 and 30–100.
                long start = masterSwitchOnTimes.get(i).longValue();
                long end = dateNow.getTime();
                if (i < masterSwitchOffTimes.size()) {
                    end = masterSwitchOffTimes.get(i).longValue();
                }
                
                logger.d("WifiBenefit.getBeMasterSwitchOnPeriods: in the wifi benefit calculation period (" + new Date(time24HrsAgo) + " to " + dateNow + "), the GLOBAL_ENABLED setting was true from " + new Date(start) + " to " + new Date(end));
                // Keyed by start time, so two periods with the same start keep only the last.
                masterSwitchOnPeriods.put(start, end);
            }
        }
        
        return masterSwitchOnPeriods;
    }
    
    //resolve periods of time when wifi switch (wifi - Manage network connection) was on.
    private Map<Long, Long> getBeWifiSwitchOnPeriods(WifiBenefitSql wifiBenefitSql, 
            Map<Long, Long> masterSwitchOnPeriods) throws PersistenceException {
        List<Long> wifiSwitchOnTimes = wifiBenefitSql.getWifiSwitchTimes(true);
        List<Long> wifiSwitchOffTimes = wifiBenefitSql.getWifiSwitchTimes(false);
        
        return resolveBeWifiSwitchOnPeriods(wifiSwitchOnTimes, wifiSwitchOffTimes, 
                masterSwitchOnPeriods);
    }

    /**
     * Applies the same rules inside each master-on period. Wifi events outside every master period
     * are ignored.
     */
    private Map<Long, Long> resolveBeWifiSwitchOnPeriods(List<Long> wifiSwitchOnTimes, 
            List<Long> wifiSwitchOffTimes, Map<Long, Long> globalEnableOnPeriods)
                    throws PersistenceException {
        // The current setting is used only for master periods that contain no wifi event.
        boolean wifiSwitchValue = database.getPropertyDao().getBooleanValue("WIFI_MGMT_ENABLED");
        Map<Long, Long> wifiOnPeriods = new HashMap<Long, Long>();
        
        //for each period where global enable was on, identify when wifi management was on
        for (Long globalEnableStartTime : globalEnableOnPeriods.keySet()) {
            Long globalEnableEndTime = globalEnableOnPeriods.get(globalEnableStartTime);
            
            List<Long> wifiOnTimesInGlobalEnablePeriod = new ArrayList<Long>();
            List<Long> wifiOffTimesInGlobalEnablePeriod = new ArrayList<Long>();
            
            for (Long wifiOnTime : wifiSwitchOnTimes) {
                // Bounds are inclusive, so an event exactly on a shared boundary falls into both
                // adjacent periods.
                if (wifiOnTime >= globalEnableStartTime && wifiOnTime <= globalEnableEndTime) {
                    wifiOnTimesInGlobalEnablePeriod.add(wifiOnTime);
                }
            }
            
            for (Long wifiOffTime : wifiSwitchOffTimes) {
                if (wifiOffTime >= globalEnableStartTime && wifiOffTime <= globalEnableEndTime) {
                    wifiOffTimesInGlobalEnablePeriod.add(wifiOffTime);
                }
            }
            
            long startWifiOnTime = -1; long endWifiOnTime = -1;
            if (wifiOnTimesInGlobalEnablePeriod.size() > 0) {
                startWifiOnTime = wifiOnTimesInGlobalEnablePeriod.get(0);
            }
            if (wifiOffTimesInGlobalEnablePeriod.size() > 0) {
                endWifiOnTime = wifiOffTimesInGlobalEnablePeriod.get(0);
            }
            
            if (startWifiOnTime == -1 && endWifiOnTime == -1) {
                //no change in this time period, so if setting is on then entire period is on
                if (wifiSwitchValue) {
                    logger.d("WifiBenefit.getBeWifiSwitchOnPeriods: the WIFI_MGMT_ENABLED setting was true for the entire GLOBAL_ENABLED ON period (" + new Date(globalEnableStartTime) + " to " + new Date(globalEnableEndTime) + ")");
                    wifiOnPeriods.put(globalEnableStartTime, globalEnableEndTime);
                } else {
                    logger.d("WifiBenefit.getBeWifiSwitchOnPeriods: the WIFI_MGMT_ENABLED setting was false for the entire GLOBAL_ENABLED ON period (" + new Date(globalEnableStartTime) + " to " + new Date(globalEnableEndTime) + ")");
                }
            } else {
                //check to make sure we account for period before first on time
                if (startWifiOnTime == -1
                                || (endWifiOnTime != -1 && startWifiOnTime > endWifiOnTime)) {
                    //we want whatever the property value was before the first timestamp, which is the inverse of whatever they did in the first timestamp
                    //if they switched off at the first timestamp then they were on before that
                    wifiOnTimesInGlobalEnablePeriod.add(0, new Long(globalEnableStartTime));
                }
                
                //if the setting was on, then the on states represent the timestamps when it was on
                for (int i = 0; i < wifiOnTimesInGlobalEnablePeriod.size(); i++) {
                    long wifiStartTime = wifiOnTimesInGlobalEnablePeriod.get(i);
                    // An unmatched on ends at the master period's end.
                    long wifiEndTime = globalEnableEndTime;
                    if (i < wifiOffTimesInGlobalEnablePeriod.size()) {
                        wifiEndTime = wifiOffTimesInGlobalEnablePeriod.get(i);
                    }
                    
                    logger.d("WifiBenefit.getBeWifiSwitchOnPeriods: within the GLOBAL_ENABLED ON period (" + new Date(globalEnableStartTime) + " to " + new Date(globalEnableEndTime) + "), the WIFI_MGMT_ENABLED setting was true from " + new Date(wifiStartTime) + " to " + new Date(wifiEndTime));
                    wifiOnPeriods.put(wifiStartTime, wifiEndTime);
                }
            }
        }

        return wifiOnPeriods;
    }
}
