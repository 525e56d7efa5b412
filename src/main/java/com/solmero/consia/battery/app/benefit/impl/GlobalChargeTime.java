/*
 * Works out how many minutes of the window from time24HrsAgo to timeNow were spent off charge.
 * getTotalTimeOffCharge fetches ON and OFF timestamps from AppRefreshBenefitSql, sortMapsByTime
 * merges them into one map from timestamp to the states seen there, in ascending time order, and
 * getTotalChargeTime walks that map, pairing each ON with the next OFF to total the charged span.
 * The charged minutes are then subtracted from BenefitConstants.NUM_MINS_IN_DAY.
 */
package com.solmero.consia.battery.app.benefit.impl;

import com.solmero.consia.battery.app.benefit.BenefitConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GlobalChargeTime {
    // analyze overall charge for 24 hours, subtract charge time from 24 hours =
    // amount of time we were 'off charge'

    private Long timeNow;
    private Long time24HrsAgo;
    /**
     * Source of the ON and OFF event timestamps, queried afresh on each getTotalTimeOffCharge
     * call.
     */
    private AppRefreshBenefitSql arbSql;


    public GlobalChargeTime(Long timeNow, Long time24HrsAgo, AppRefreshBenefitSql arbSql) {
        this.timeNow = timeNow;
        this.time24HrsAgo = time24HrsAgo;
        this.arbSql = arbSql;
    }

    public long getTotalTimeOffCharge() {
        GlobalCharge globalCharge = new GlobalCharge();
        globalCharge.setOnTimes(arbSql.getGlobalChargeTimes("ON"));
        globalCharge.setOffTimes(arbSql.getGlobalChargeTimes("OFF"));
        Map<Long, ArrayList<Long>> chargeOverTime = new HashMap<Long, ArrayList<Long>>();
        chargeOverTime = sortMapsByTime(globalCharge);
        // Charged time comes back in whole minutes, so the returned off-charge figure is in
        // minutes too.
        long timeOnCharge = getTotalChargeTime(chargeOverTime, timeNow, time24HrsAgo);
        long availableTime24Hrs = BenefitConstants.NUM_MINS_IN_DAY;
        return availableTime24Hrs - timeOnCharge;
    }

    /**
     * Timestamps are treated as milliseconds, since the total is divided by 1000 and 60 at the
     * end. Example: window start 1,000,000, an ON at 400,000 is clamped to 1,000,000, and an OFF
     * at 4,600,000 adds 3,600,000 ms, which gives 60 minutes.
     */
    private long getTotalChargeTime(Map<Long, ArrayList<Long>> chargeOverTimeSorted, Long timeNow, Long time24HrsAgo) {
        Long onStart = -1L;
        Long totalTimeCharge = 0L;
        Long lastChargeState = BenefitConstants.NO_STATE;
        // iter counts every entry, including skipped ones, so it equals the last index only on the
        // final entry.
        int iter = 0;
        for (Map.Entry<Long, ArrayList<Long>> entry : chargeOverTimeSorted.entrySet()) {
            ArrayList<Long> listChrgState = entry.getValue();
            // skip times that have both an on and an off state
            if (!(listChrgState.contains(BenefitConstants.OFF_STATE) && listChrgState.contains(BenefitConstants.ON_STATE))) {
                for (Long state : listChrgState) {
                    if (state == BenefitConstants.ON_STATE) {
                        // if the on state occurred prior to the 24 hour window
                        // of charge then just use the start of the window
                        onStart = entry.getKey();
                        if (onStart < time24HrsAgo) {
                            onStart = time24HrsAgo;
                        }
                        // An ON at the very last timestamp has no closing OFF, so its span runs up
                        // to timeNow.
                        if (iter == (chargeOverTimeSorted.keySet().size() - 1)) {
                            totalTimeCharge = totalTimeCharge + (timeNow - onStart);
                        }
                        lastChargeState = BenefitConstants.ON_STATE;
                    } else {
                        // if the off state occurred prior to the 24 hour window
                        // of charge then just use the start of the window
                        Long offStart = entry.getKey();
                        if (offStart < time24HrsAgo) {
                            offStart = time24HrsAgo;
                        }
                        // An OFF only closes a span opened by an ON, so a leading OFF or repeated
                        // OFFs add nothing.
                        if (lastChargeState == BenefitConstants.ON_STATE) {
                            totalTimeCharge = totalTimeCharge + (offStart - onStart);
                        }
                        lastChargeState = BenefitConstants.OFF_STATE;
                    }
                }
            }
            iter++;
        }
        // Integer division drops partial minutes, so 119,999 ms becomes 1.
        return totalTimeCharge / 1000 / 60;
    }

    private Map<Long, ArrayList<Long>> sortMapsByTime(GlobalCharge globalCharge) {
        // A TreeMap keeps the keys in ascending time order, which getTotalChargeTime needs to pair
        // each ON with a later OFF.
        TreeMap<Long, ArrayList<Long>> sortedChargeTimeOverTime = new TreeMap<Long, ArrayList<Long>>();
        List<Long> onTimes = globalCharge.getOnTimes();
        // A null list is skipped, so that state simply has no entries.
        if (onTimes != null) {
            for (Long on : onTimes) {
                if (sortedChargeTimeOverTime.containsKey(on)) {
                    ArrayList<Long> listOn = sortedChargeTimeOverTime.get(on);
                    listOn.add(BenefitConstants.ON_STATE);
                    sortedChargeTimeOverTime.put(on, listOn);
                } else {
                    ArrayList<Long> listOn = new ArrayList<Long>();
                    listOn.add(BenefitConstants.ON_STATE);
                    sortedChargeTimeOverTime.put(on, listOn);
                }
            }
        }
        // OFF states are added after ON ones, so a timestamp found in both lists holds both states
        // and is ignored when totalling.
        List<Long> offTimes = globalCharge.getOffTimes();
        if (offTimes != null) {
            for (Long off : offTimes) {
                if (sortedChargeTimeOverTime.containsKey(off)) {
                    ArrayList<Long> listOff = sortedChargeTimeOverTime.get(off);
                    listOff.add(BenefitConstants.OFF_STATE);
                    sortedChargeTimeOverTime.put(off, listOff);
                } else {
                    ArrayList<Long> listOff = new ArrayList<Long>();
                    listOff.add(BenefitConstants.OFF_STATE);
                    sortedChargeTimeOverTime.put(off, listOff);
                }
            }
        }
        return sortedChargeTimeOverTime;
    }

}
