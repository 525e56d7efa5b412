/*
 * Decides, for each app, which AppOverrideState applies within the window from time24HrsAgo to
 * timeNow. setAppOverrides fetches four per-app timestamp maps, two from AppRefreshBenefitSql and
 * two from AppStateSql, and then calls checkForAppBlock once per app. Before that it repairs
 * unmatched block starts so that start and end lists can be paired. Both window bounds and both
 * SQL helpers come from the constructor and are shared by every method. dateFormat is used only to
 * render the window bounds in log text.
 */
package com.solmero.consia.battery.app.benefit.impl;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppState {
    
    private static final Logger logger = LoggerFactory.getLogger();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.US);
    private Long timeNow;
    private Long time24HrsAgo;
    private AppRefreshBenefitSql arbSql;
    private AppStateSql asSql;
    
    
    public AppState(Long timeNow, Long time24HrsAgo, AppRefreshBenefitSql arbSql, AppStateSql asSql){
        this.timeNow = timeNow;
        this.time24HrsAgo = time24HrsAgo;
        this.arbSql = arbSql;
        this.asSql = asSql;
    
    }
    
    public Map<String, AppOverride> setAppOverrides(List<String> appsFullList){
        // "STARTED" and "ENDED" select opposite sides of each override or block change. An app
        // missing from a map gives a null list below.
        Map<String, List<Long>> appOverrideStartTimes = arbSql.getAppOverrideTimes("STARTED");
        Map<String, List<Long>> appOverrideEndTimes = arbSql.getAppOverrideTimes("ENDED");
        Map<String, List<Long>> appBlockChangeStartTimes = asSql.getAppBlockChangeTimes("STARTED");
        Map<String, List<Long>> appBlockChangeEndTimes = asSql.getAppBlockChangeTimes("ENDED");
        Map<String, AppOverride> appOverrideMap = new HashMap<String, AppOverride>();
       
        for(String app : appsFullList) {
            AppOverride appOver = new AppOverride();
            List<Long> listAppOverrideStartTimes = appOverrideStartTimes.get(app);
            List<Long> listAppOverrideEndTimes = appOverrideEndTimes.get(app);
            List<Long> listAppBlockStartTimes = appBlockChangeStartTimes.get(app);
            List<Long> listAppBlockEndTimes = appBlockChangeEndTimes.get(app);
            //
            // if the app has not generated the end for the start of the block then lets put one in (start, end of blocking with no allowed)
            //
            if((listAppBlockStartTimes != null) && (listAppBlockEndTimes == null)){
                // A block with no recorded end is closed at timeNow, so the block counts as still
                // running.
                logger.d("We have a start block time with no ending allowed time for app: '"+app+"'");
                listAppBlockEndTimes = new ArrayList<Long>();
                listAppBlockEndTimes.add(timeNow);
            }else if((listAppBlockStartTimes != null) && (listAppBlockEndTimes != null)){
                if((listAppBlockStartTimes.size() > 0) && (listAppBlockEndTimes.size() == 0)){
                    logger.d("We have a start block time with no ending allowed time for app: '"+app+"'");
                    listAppBlockEndTimes = new ArrayList<Long>();
                    listAppBlockEndTimes.add(timeNow);
                }else if(listAppBlockStartTimes.size() != listAppBlockEndTimes.size()){
                    // The result has one entry per non-null block start, so start and end lists
                    // now line up by index.
                    listAppBlockEndTimes = getMinAllowTimeAfterBlockTime(listAppBlockStartTimes, listAppBlockEndTimes);
                }
            }
            // Override times and block times go into the same AppOverride, so checkForAppBlock
            // judges them together. An app with no times in any map gets nothing added and stays
            // NO_BLOCK.
            if(listAppOverrideStartTimes != null){
                appOver.addStartTimes(listAppOverrideStartTimes);
            }
            if(listAppOverrideEndTimes != null){
                appOver.addEndTimes(listAppOverrideEndTimes);
            }
            if(listAppBlockStartTimes != null){
                appOver.addStartTimes(listAppBlockStartTimes);
            }
            if(listAppBlockEndTimes != null){
                appOver.addEndTimes(listAppBlockEndTimes);
            }
            // checkForAppBlock must run after all times are added, because it reads the
            // AppOverride's start and end lists.
            checkForAppBlock(app, appOver);
            appOverrideMap.put(app, appOver);
        }
        return appOverrideMap;
    }
    //
    // all the app overrides aggregate together and the one at the end rules
    //
    public void checkForAppBlock(String app, AppOverride appOver){
        //
        // lets set the default one ...
        //
        appOver.setType(AppOverrideState.NO_BLOCK);
        // Starts but no ends. Each start re-sets the type, so the last start in the list decides.
        // For example, starts [time24HrsAgo-1h, timeNow-2h] give FULL_BLOCK and then
        // PARTIAL_BLOCK. A start after timeNow changes nothing.
        if((appOver.getStartTimes() != null) && (appOver.getStartTimes().size() > 0) && (appOver.getEndTimes() != null) && (appOver.getEndTimes().size() == 0)){
            for(Long start : appOver.getStartTimes()){
                if(start <= time24HrsAgo){
                    logger.d("Have been"+AppOverrideState.FULL_BLOCK.getName()+" for app: '"+app+"' for a while i.e. > 24 Hours");
                    appOver.setType(AppOverrideState.FULL_BLOCK);
                }else if((start >= time24HrsAgo) && (start <= timeNow)){
                    logger.d("Have been "+AppOverrideState.PARTIAL_BLOCK.getName()+" for app: '"+app+"' for a while but less then 24 hours (ms): "+(timeNow-start));
                    appOver.setType(AppOverrideState.PARTIAL_BLOCK);
                }
            }
        }else if((appOver.getStartTimes() != null) && (appOver.getStartTimes().size() == 0) && (appOver.getEndTimes() != null) && (appOver.getEndTimes().size() > 0)){
            // Ends but no starts. As above, the last end decides between NO_BLOCK (at or before
            // the window start) and PARTIAL_ALLOW (inside the window).
            for(Long end : appOver.getEndTimes()){
                if(end <= time24HrsAgo){
                    logger.d("Have been "+AppOverrideState.NO_BLOCK.getName()+" for app: '"+app+"' for a while i.e. > 24 Hours");
                    appOver.setType(AppOverrideState.NO_BLOCK);
                }else if((end >= time24HrsAgo) && (end <= timeNow)){
                    logger.d("Have been "+AppOverrideState.PARTIAL_ALLOW.getName()+" for app: '"+app+"' for a while but less then 24 hours (ms): "+(timeNow-end));
                    appOver.setType(AppOverrideState.PARTIAL_ALLOW);
                }
            }
            
        }else if((appOver.getStartTimes() != null) && (appOver.getStartTimes().size() > 0) && (appOver.getEndTimes() != null) && (appOver.getEndTimes().size() > 0)){
            // Starts and ends are paired by position: iStart advances with iEnd, and the loop
            // stops at the shorter list.
            List<Long> startTimes = appOver.getStartTimes();
            List<Long> endTimes = appOver.getEndTimes();
            if((startTimes != null) && (endTimes != null)){
                int allowInPeriodCount = 0;
                int blockInPeriodCount = 0;
                int iStart = 0;
                for(int iEnd = 0;iStart < startTimes.size() && iEnd < endTimes.size();iEnd++) {
                    Long start = startTimes.get(iStart);
                    Long end = endTimes.get(iEnd);
                    if((start != null) && (end != null)){
                        //
                        // block time fell outside of the 24 hours (and time now) but block allow occurred within time period
                        //
                        if(((start < time24HrsAgo) && ((end >= time24HrsAgo) && (end <= timeNow)))){
                            // A pair that began before the window and ended inside it counts as a
                            // block reaching into the period. A pair that lies wholly inside the
                            // window counts as an allow.
                            blockInPeriodCount++;
                        }else if(((start >= time24HrsAgo) && (end <= timeNow))){
                            allowInPeriodCount++;
                        }
                    }
                    iStart++;
                }
                // If both counts are positive, PARTIAL_BLOCK is set last and wins over
                // BLOCK_ALLOW_IN_PERIOD. If neither is positive, the NO_BLOCK default stays.
                if(allowInPeriodCount > 0){
                    logger.d("Got "+allowInPeriodCount+" app override(s) for app: '"+app+"' in the period from: "+dateFormat.format(time24HrsAgo)+" to: "+dateFormat.format(timeNow)+" , so we are in: "+AppOverrideState.BLOCK_ALLOW_IN_PERIOD.getName());
                    appOver.setType(AppOverrideState.BLOCK_ALLOW_IN_PERIOD);
                }
                if(blockInPeriodCount > 0){
                    logger.d("Got "+blockInPeriodCount+" app override(s) for app: '"+app+"' in the period from: "+dateFormat.format(time24HrsAgo)+" to: "+dateFormat.format(timeNow)+" , so we are in: "+AppOverrideState.PARTIAL_BLOCK.getName());
                    appOver.setType(AppOverrideState.PARTIAL_BLOCK);
                }
            }
        }
    }

    //
    // for each block time, find the earliest allow time after it
    //
    private List<Long> getMinAllowTimeAfterBlockTime(List<Long> blockTime, List<Long> allowTime){
        // Null block times are skipped, so the result can be shorter than blockTime. Example:
        // blocks [100, 300] and allows [150] give [150, timeNow], because no allow comes after
        // 300.
        List<Long> minAllowTime = new ArrayList<Long>();
        for(Long block : blockTime){
            Long minTime = null;
            if(block != null){
                // Long.MAX_VALUE marks that no later allow was found, and it is replaced by
                // timeNow when the entry is added.
                minTime = Long.MAX_VALUE;
                for(Long allow : allowTime){
                     if(((allow > block) && (allow < minTime))){
                         minTime = allow;
                     }
                }
                minAllowTime.add(minTime == Long.MAX_VALUE ? timeNow : minTime);
            }
        }
        return minAllowTime;
    }
}
