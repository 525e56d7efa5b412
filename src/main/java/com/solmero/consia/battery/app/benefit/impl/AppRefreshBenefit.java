package com.solmero.consia.battery.app.benefit.impl;

import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.battery.app.benefit.Benefit;
import com.solmero.consia.battery.app.benefit.BenefitResult;
import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class calculates how much sync time is allowed while in any mode versus how much time is taken up by
 * allowed sync, when off charge. In other words benefit % = how much time is not being allowed for syncing
 * for all the allowed apps.
 * <p/>
 */
public class AppRefreshBenefit implements Benefit {

    private static final Logger logger = LoggerFactory.getLogger();

    private SQLiteDatabase db;
    private BatteryAppDatabase database;
    /**
     * Both window bounds stay null when no readable database is available; the queries and
     * override checks all rely on them.
     */
    private Long timeNow;
    private Long time24HrsAgo;
    /**
     * Window length in days; stays 1 when there is no readable database or when reading the
     * configured value fails.
     */
    private int numberOfDays = 1;
    /**
     * Minimum minutes off charge; stays 0 if it could not be read, and then any off-charge time
     * passes the check.
     */
    private long minTimeOffCharge;
    /**
     * Only formats window bounds in log lines, using the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private AppRefreshBenefitSql arbSql = null;
    private AppStateSql asSql = null;
    private Calendar cal = Calendar.getInstance();
    /**
     * Per-app hourly minutes merged across modes; modes run MANAGE, ALLOW, BLOCK, so a package
     * listed twice keeps the later mode's list.
     */
    private final Map<String, List<Integer>> appHrlySyncMins = new HashMap<String, List<Integer>>();
    /**
     * Filled by calculateBenefitNumber and never cleared here, so each getBenefit call appends
     * more entries.
     */
    private final List<Integer> hrlyAppsAllowPercent = new ArrayList<Integer>();
    private boolean calculateHrlyBreakdowns;
    private int numberManagedApps;
    private int numberAllowedApps;
    private int numberBlockedApps;
    /**
     * Minutes off charge in the window; set by isOffChargeForLongEnough and divided by in
     * calculateBenefitNumber, so that check must run first.
     */
    private long totalTimeOffCharge;

    /**
     * Constructor
     *
     * @param bc     the battery app database
     * @param now    the reference (now) date, the current date if null
     * @param hourly set to true if hourly breakdowns need to be calculated
     */
    public AppRefreshBenefit(BatteryAppDatabase bc, Date now, boolean hourly) {
        this.database = bc;
        // calculate hourly data
        this.calculateHrlyBreakdowns = hourly;

        if (database != null) {
            //get a reference to the DB
            db = database.getReadableDatabase();
            if (db != null) {
                try {
                    if (now == null) {
                        now = new Date();
                    }

                    // Fixed once here; later queries and window checks use this value, not the
                    // time they run.
                    timeNow = now.getTime();
                    numberOfDays = BenefitUtils.getNumDays(database, 1);
                    // get the date the given number of days before 'now'
                    cal.setTime(now);
                    // Calendar steps by calendar days, so across a daylight-saving change a day
                    // can be 23 or 25 hours. Despite the field names the window spans
                    // numberOfDays, e.g. 3 days back for a value of 3.
                    cal.add(Calendar.DAY_OF_MONTH, numberOfDays * -1);
                    Date time24HrsAgoDate = cal.getTime();
                    time24HrsAgo = time24HrsAgoDate.getTime();
                    logger.d("Date now: " + now + " time now: " + timeNow);
                    logger.d("Date 24 Hours ago: " + time24HrsAgoDate + " time 24 Hours ago: " + time24HrsAgo);
                    // NOTE: time needs to be in minutes
                    minTimeOffCharge = database.getPropertyDao().getLongValue("BENEFIT_MIN_TIME_CHARGING_IN_MINS");
                    logger.d("Minimum charge time: " + minTimeOffCharge);
                } catch (Exception e) {
                    // Errors are only logged; fields not yet set keep their defaults, such as
                    // numberOfDays 1 and minTimeOffCharge 0.
                    logger.e("AppRefreshBenefit(): error ", e);
                }
            } else {
                logger.e("Problem with opening the DB: " + database);
            }
        }
    }

    /**
     * This is a convenience constructor which allows to consider the "current system" time to be the point of reference
     * for considering the benefit number.
     *
     * @param db
     */
    public AppRefreshBenefit(BatteryAppDatabase db, boolean hourly) {
        this(db, null, hourly);
    }

    /**
     * This will get the benefit number.
     *
     * @return the app refresh benefit value
     */
    @Override
    public int getBenefit() {
        int benefit = BenefitResult.NO_BENEFIT_AVAILABLE.getResult(); // some default non-valid value

        // This will get populated by each for each app mode: manage, allow or block with the actual 'off charge' sync-times.
        //   It will get a minimum one app data, while from the second app onwards it will add to the respective
        //   hour's sync-time (offset/index).
        List<Integer> hrlySyncMins = new ArrayList<Integer>();

        Long start = new Date().getTime();
        logger.d("Getting benefit started at: " + start);

        // SQL helpers are rebuilt on each call but stay anchored to the timeNow fixed at
        // construction.
        arbSql = new AppRefreshBenefitSql(database, db, timeNow);
        asSql = new AppStateSql(database, db, timeNow);

        // get the allowed sync times to calculate the benefit %
        long manageSync = 0, allowSync = 0, blockSync = 0;

        if (arbSql != null) {
            // This check also sets totalTimeOffCharge, used as a divisor later; when it fails no
            // app is examined and nothing is written.
            if (isOffChargeForLongEnough()) {
                // get the global override situation
                GlobalOverride globalOverride = new GlobalOverride();
                // Resolved once and shared by all three modes, since each getSyncTime call reads
                // its type.
                setGlobalOverride(globalOverride);

                // managed apps
                List<String> manageApps = getNumberOfApps(AppMode.MANAGE.name());
                // set the number of managed apps
                this.numberManagedApps = manageApps.size();
                // Each mode gets a fresh AppSyncTime so its hourly data stays separate;
                // setHrlyBreakdowns then sums them per hour.
                if (numberManagedApps > 0) {
                    // initialise the app sync time
                    AppSyncTime appSyncTime = new AppSyncTime(database, timeNow, time24HrsAgo, arbSql, asSql, numberOfDays, calculateHrlyBreakdowns);
                    // note: the global override has to be set before calling the below method
                    //calculate the app sync time
                    long totSync = appSyncTime.getSyncTime(AppMode.MANAGE, manageApps, globalOverride);
                    // add to the breakdown
                    if (calculateHrlyBreakdowns) {
                        // The first mode that produces hourly data fixes the list length later
                        // modes add into.
                        setHrlyBreakdowns(appSyncTime, hrlySyncMins);
                    }
                    // calculating total values
                    manageSync += totSync;
                }

                // allowed
                List<String> allowApps = getNumberOfApps(AppMode.ALLOW.name());
                this.numberAllowedApps = allowApps.size();
                if (numberAllowedApps > 0) {
                    AppSyncTime appSyncTime = new AppSyncTime(database, timeNow, time24HrsAgo, arbSql, asSql, numberOfDays, calculateHrlyBreakdowns);
                    long totSync = appSyncTime.getSyncTime(AppMode.ALLOW, allowApps, globalOverride);
                    // add to the breakdown
                    if (calculateHrlyBreakdowns) {
                        setHrlyBreakdowns(appSyncTime, hrlySyncMins);
                    }
                    // calculating total values
                    allowSync += totSync;
                }

                // blocked
                List<String> blockApps = getNumberOfApps(AppMode.BLOCK.name());
                this.numberBlockedApps = blockApps.size();
                if (numberBlockedApps > 0) {
                    AppSyncTime appSyncTime = new AppSyncTime(database, timeNow, time24HrsAgo, arbSql, asSql, numberOfDays, calculateHrlyBreakdowns);
                    long totSync = appSyncTime.getSyncTime(AppMode.BLOCK, blockApps, globalOverride);
                    // add to the breakdown
                    if (calculateHrlyBreakdowns) {
                        setHrlyBreakdowns(appSyncTime, hrlySyncMins);
                    }
                    // calculating total values
                    blockSync += totSync;
                }

                // With no apps in any mode the result stays NO_BENEFIT_AVAILABLE and nothing is
                // written to the DB.
                if (numberManagedApps > 0 || numberAllowedApps > 0 || numberBlockedApps > 0) {
                    benefit = calculateBenefitNumber(manageSync, allowSync, blockSync, manageApps, allowApps, blockApps, hrlySyncMins);
                } else {
                    logger.i("Unable to find any apps, so no benefit number will be calculated");
                }
            } else {
                // Too little time off charge is reported with its own result code instead of a
                // percentage.
                benefit = BenefitResult.CHARGING_TOO_LONG.getResult();
            }
        } else {
            logger.e("Problem with the DB/SQL, so benefit number will not be calculated, will be set to: " + benefit);
        }

        Long end = new Date().getTime();
        logger.d("Getting benefit finished at: " + end + " and took (ms): " + (end - start));
        return benefit;
    }

    /**
     * Returns the internal map itself; it is only filled when hourly breakdowns were requested.
     */
    public Map<String, List<Integer>> getAppHrlySyncMins() {
        return appHrlySyncMins;
    }

    /**
     * Returns the internal list itself: per-hour percentages, or the raw hourly minutes when total
     * sync time was zero.
     */
    public List<Integer> getHrlyAppsAllowPercent() {
        return hrlyAppsAllowPercent;
    }

    /**
     * Set the Hourly Breakdown for each app. Should also be set after each iteration for each app
     *
     * @param numberOfDaysAppSync
     * @param appSyncTime
     */
    private void setHrlyBreakdowns(AppSyncTime appSyncTime, List<Integer> numberOfDaysAppSync) {
        // add it to the existing map of the same type
        appHrlySyncMins.putAll(appSyncTime.getAppHrlySyncMins());
        // as the apps are being added to have the hourly 0 time of all the apps + what is being passed
        if (numberOfDaysAppSync.isEmpty()) {
            // add on all indexes
            numberOfDaysAppSync.addAll(appSyncTime.getAppsHrlySyncMins());
        } else {
            // add to per index the synced mins
            int index = 0;
            // Later lists must be no longer than the first, since set() only replaces existing
            // indexes. Example: [5, 0, 10] plus [1, 2, 3] gives [6, 2, 13].
            for (int hr : appSyncTime.getAppsHrlySyncMins()) {
                numberOfDaysAppSync.set(index, numberOfDaysAppSync.get(index) + hr);
                index++;
            }
        }
    }

    /**
     * This will calculate the benefit number using the allowed sync times and the hourly(per) sync-times
     * <p/>
     * <displayed benefit of app refresh> = 100 - (100*[ total app sync time / (number of apps for a period of time) / (total time not being charged for a period of time)]).
     *
     * @param manageSync        the total managed apps sync
     * @param allowSync         the total allowed apps sync
     * @param blockSync         the total blocked apps sync
     * @param manageApps        the set of apps managed
     * @param allowApps         the set of apps allowed
     * @param blockApps         the set of apps blocked
     * @param hrlySyncMins
     */
    private int calculateBenefitNumber(long manageSync, long allowSync, long blockSync,
                                       List<String> manageApps, List<String> allowApps, List<String> blockApps, List<Integer> hrlySyncMins) {

        int benefitNumber = BenefitResult.NO_BENEFIT_AVAILABLE.getResult();

        double totalPercentAppSyncTime = 0.0; // default to this so there is no App Allowance of Sync
        // Learning-mode apps are fetched only for the log lines below and do not enter the
        // calculation.
        List<String> manageInLM = this.getNumberOfApps(AppMode.MANAGE.name(), true);
        List<String> allowInLM = this.getNumberOfApps(AppMode.ALLOW.name(), true);
        List<String> blockInLM = this.getNumberOfApps(AppMode.BLOCK.name(), true);

        logger.d("Managed apps sync time: " + manageSync);
        logger.d("Allowed apps sync time: " + allowSync);
        logger.d("Blocked apps sync time: " + blockSync);
        logger.d("Number of managed apps: " + numberManagedApps + " which are: " + manageApps);
        logger.d("Number of allowed apps: " + numberAllowedApps + " which are: " + allowApps);
        logger.d("Number of blocked apps: " + numberBlockedApps + " which are: " + blockApps);
        logger.d("Number of managed apps in learning mode: " + manageInLM.size() + " which are: " + manageInLM);
        logger.d("Number of allowed apps in learning mode: " + allowInLM.size() + " which are: " + allowInLM);
        logger.d("Number of blocked apps in learning mode: " + blockInLM.size() + " which are: " + blockInLM);

        // benefit number of app refresh
        long totalTimeAppSyncSplit = (manageSync + allowSync + blockSync);

        // Zero total sync leaves 0% sync time, so the benefit is 100.
        if (totalTimeAppSyncSplit != 0.0) {
            // calculate the benefit number
            double totalAppsAllowed = numberManagedApps + numberAllowedApps + numberBlockedApps;

            // without any time off charge the whole period counts as sync time
            totalPercentAppSyncTime = 100.0;

            if (totalTimeOffCharge > 0) { // exclude divide by zero possibility
                // express the sync time % itself
                double totalTimeAppSync = totalTimeAppSyncSplit;
                // the sync time per app
                double averageAppSyncTimeAllowed = (totalTimeAppSync / totalAppsAllowed);
                // Example: 180 synced minutes over 3 apps is 60 per app; with 600 minutes off
                // charge and 1 day that is 60 / 600 / 1 * 100 = 10%, giving a benefit of 90.
                totalPercentAppSyncTime = (averageAppSyncTimeAllowed / totalTimeOffCharge / numberOfDays) * 100;
                // Rounded to a whole percent before capping, so 99.6 becomes 100.
                totalPercentAppSyncTime = Math.round(totalPercentAppSyncTime);

                // Capping keeps the final benefit from dropping below 0.
                if (totalPercentAppSyncTime > 100) {
                    // can't have more than 100% of sync time
                    totalPercentAppSyncTime = 100;
                }

                if (calculateHrlyBreakdowns) {
                    // get the % from the number of minutes
                    double perMinute = 60;
                    // An hour holds at most 60 minutes per app. Example: 4 apps and 30 synced
                    // minutes in an hour give 30 / 240 * 100 = 12.5, truncated to 12.
                    double tot = totalAppsAllowed * perMinute;
                    for (int min : hrlySyncMins) {
                        int percent = (int) ((min / tot) * 100);
                        hrlyAppsAllowPercent.add(percent);
                    }
                }
            }

            logger.d("Total time not being charged (min): " + totalTimeOffCharge);
            logger.d("Total App Refresh Allowed App Sync %: " + totalPercentAppSyncTime);
        } else {
            // add the hourly offsets to the hrlyAppsAllowPercent
            hrlyAppsAllowPercent.addAll(hrlySyncMins);
        }

        // set the final number to display
        benefitNumber = 100 - (int) totalPercentAppSyncTime;

        // now write it to the DB
        writeBenefit(benefitNumber, totalTimeAppSyncSplit);

        // display in logs
        logger.d("App Refresh Benefit %: " + benefitNumber);

        return benefitNumber;
    }

    /**
     * Check if the period off charge has been enough. That is, if we have not been off charge for enough time
     * then we will not provide a benefit value.
     *
     * @return true if the time off charge is at least the minimum time off charge
     */
    public boolean isOffChargeForLongEnough() {

        boolean isOK = false;
        // Builds its own SQL helper so the check works even before getBenefit has created arbSql.
        GlobalChargeTime gc = new GlobalChargeTime(timeNow, time24HrsAgo, new AppRefreshBenefitSql(database, db, timeNow));
        totalTimeOffCharge = gc.getTotalTimeOffCharge();

        // Exactly the minimum counts as long enough.
        if (totalTimeOffCharge < minTimeOffCharge) {
            logger.w("Unable to calculate benefit because there has been a lot of charging recently, total time off charge: " +
                    totalTimeOffCharge + " mins. Needs to be greater than or equal to: " + minTimeOffCharge + " mins");
        } else {
            isOK = true;
        }
        return isOK;
    }

    /**
     * Write out to the DB (and overwrite) the summary of benefit data
     *
     * @param benefitNumber the final number as a 1-100 value
     * @param totalSyncTime the total sync time of all the modes
     */
    private void writeBenefit(int benefitNumber, long totalSyncTime) {
        // Failures are logged and swallowed, so the computed benefit is still returned to the
        // caller.
        try {
            // this should just be overwritten all the time
            database.getKeyValueDao().setValue("AR_USER_BENEFIT", String.valueOf(benefitNumber));
            // the total sync time (including all sync times in all modes)
            database.getKeyValueDao().setValue("AR_USER_BENEFIT_TOTAL_SYNC_TIME", String.valueOf(totalSyncTime));

            // Generation time is the wall clock at writing, not the timeNow the benefit was
            // computed against.
            Long now = new Date().getTime();
            database.getKeyValueDao().setValue("AR_USER_BENEFIT_GENERATED_TIME", String.valueOf(now));
        } catch (Exception e) {
            logger.e("AppRefreshUserBenefit: getAllowedSyncTime(): error persisting the benefit stats with error: " + e.getMessage(), e);
        }
    }

    /**
     * Set the type of the global override from its start and end times.
     * Should only be called after all the times have been set.
     *
     * @param globalOverride global global override structure
     */
    private void checkForGlobalBlock(GlobalOverride globalOverride) {

        // Any branch that matches nothing leaves this default in place.
        globalOverride.setType(GlobalOverrideState.NO_BLOCK); // by default

        // if there was a global start and no global end for at least the last 24 hours, then this is a global block
        // first I want to check if there are any start without end
        if ((globalOverride.getStartTimes() != null && globalOverride.getStartTimes().size() > 0)
                && (globalOverride.getEndTimes() != null && globalOverride.getEndTimes().size() == 0)) {
            // there is no end to a matching start
            for (Long startTime : globalOverride.getStartTimes()) { // this list will have unique entries
                // if this start is earlier then 24 hours ago, then it is a full global block
                if (startTime <= time24HrsAgo) {
                    // Starts are ascending and each match overwrites the type, so the last start
                    // decides; one exactly at the window edge counts as FULL_BLOCK because this
                    // test uses <=.
                    logger.d("Have been " + GlobalOverrideState.FULL_BLOCK.getName() + " for a while i.e. > 24 Hours");
                    globalOverride.setType(GlobalOverrideState.FULL_BLOCK);
                } else if (startTime >= time24HrsAgo && startTime <= timeNow) {
                    // if this start is during the last 24 hours, then it is partial block
                    logger.d("Have been " + GlobalOverrideState.PARTIAL_BLOCK.getName() + " for a while but less then 24 hours (ms): " + (timeNow - startTime));
                    globalOverride.setType(GlobalOverrideState.PARTIAL_BLOCK);
                }
            }
        }
        // check no start date and only end date, therefore global override -> allow sync
        else if ((globalOverride.getStartTimes() != null && globalOverride.getStartTimes().size() == 0)
                && (globalOverride.getEndTimes() != null && globalOverride.getEndTimes().size() > 0)) {

            // Same rule for ends: the last end decides, NO_BLOCK if at or before the window start,
            // PARTIAL_ALLOW if inside it.
            for (Long endTime : globalOverride.getEndTimes()) {
                // if the end was earlier then 24 hours ago, then there was a previous allow
                if (endTime <= time24HrsAgo) {
                    logger.d("Have been " + GlobalOverrideState.NO_BLOCK.getName() + " for a while i.e. > 24 Hours");
                    globalOverride.setType(GlobalOverrideState.NO_BLOCK);
                } else if (endTime >= time24HrsAgo && endTime <= timeNow) {
                    logger.d("Have been " + GlobalOverrideState.PARTIAL_ALLOW.getName() + " for a while but less then 24 hours (ms): " + (timeNow - endTime));
                    globalOverride.setType(GlobalOverrideState.PARTIAL_ALLOW);
                }
            }
        } else {
            // Both lists non-empty: starts and ends are paired by position, and starts beyond the
            // number of ends are ignored.
            if (globalOverride.getStartTimes() != null && globalOverride.getStartTimes().size() > 0
                    && (globalOverride.getEndTimes() != null && globalOverride.getEndTimes().size() > 0)) {
                // match up the allows to the blocks - the end and start list of matching length.
                List<Long> start = globalOverride.getStartTimes();
                List<Long> end = globalOverride.getEndTimes();

                if (start != null && end != null) { //just a final check
                    int increment = 0;
                    int isBlockAllowCount = 0;
                    int isPartialBlock = 0;

                    for (int startIndex = 0; startIndex < start.size(); startIndex++, increment++) {
                        // only while there are end and start times
                        if (increment < end.size()) {
                            Long startTime = start.get(startIndex);
                            Long endTime = end.get(increment);

                            // A pair with a null time is skipped but still uses up its index on
                            // both lists.
                            if (startTime == null || endTime == null) {
                                continue;
                            }

                            // A pair wholly inside the window is a block-allow; one starting
                            // before the window and ending inside it is a partial block. Other
                            // pairs count as neither.
                            if (startTime >= time24HrsAgo && endTime <= timeNow) {
                                // all these times are during the last 24 hours so we have had block allow during the period
                                isBlockAllowCount++;
                            } else if (startTime < time24HrsAgo && (endTime >= time24HrsAgo && endTime <= timeNow)) {
                                isPartialBlock++;
                            }
                        }
                    }

                    // Set first, so PARTIAL_BLOCK below replaces it when both kinds are found;
                    // with neither the type stays NO_BLOCK.
                    if (isBlockAllowCount > 0) {
                        logger.d("Have " + isBlockAllowCount + " global override(s) in the period from: " + dateFormat.format(time24HrsAgo) + " to: " + dateFormat.format(timeNow) + " , so we are in: " + GlobalOverrideState.BLOCK_ALLOW_IN_PERIOD.getName());
                        globalOverride.setType(GlobalOverrideState.BLOCK_ALLOW_IN_PERIOD);
                    }

                    if (isPartialBlock > 0) {
                        logger.d("Got " + isPartialBlock + " global override(s) in the period from: " + dateFormat.format(time24HrsAgo) + " to: " + dateFormat.format(timeNow) + " , so we are in: " + GlobalOverrideState.PARTIAL_BLOCK.getName());
                        globalOverride.setType(GlobalOverrideState.PARTIAL_BLOCK);
                    }

                }
            }
        }
    }

    /**
     * This will return the time possibly allowed during the period from the last override to now.
     * If the global overrides are in a particular state then this will allow the app sync time value to be responsive.
     * This is validated against the status of the globalOverride and the appOverride which
     * need to be determined before they can be used here.
     *
     * @param appPkg         the app package name
     * @param currentTime    the current time in milliseconds
     * @param lastSyncTime   the latest time of the last successful sync
     * @param globalOverride the status of the global override
     * @param appOverride    the status of the app override
     * @return the time possibly allowed
     */
    private long decideAllowedTimeForNoSyncData(String appPkg, Long currentTime, Long lastSyncTime,
                                                GlobalOverride globalOverride, AppOverride appOverride) {
        long allowedSyncTime = 0; // always starts at 0!

        if (globalOverride.getType() == GlobalOverrideState.PARTIAL_ALLOW
                || appOverride.getType() == AppOverrideState.PARTIAL_ALLOW) {

            // get the last end of an allow global or app
            Long lastGlobalEnd = globalOverride.getEndTimes().get(0);
            Long lastAppEnd = appOverride.getEndTimes().get(0);
            long lastTime = Math.max(lastGlobalEnd, lastAppEnd);

            logger.d("No Sync data for app: '" + appPkg + "' but we are in a PARTIAL_ALLOW state assuming we are allowing for the period: " + (currentTime - lastTime));
            allowedSyncTime += currentTime - lastTime;
        } // see if there is a block we are in, so we can mark time as blocked
        else if (globalOverride.getType() == GlobalOverrideState.PARTIAL_BLOCK
                || appOverride.getType() == AppOverrideState.PARTIAL_BLOCK) {
            // get the first start of a block global or app
            Long lastGlobalStart = globalOverride.getStartTimes().get(0);
            Long lastAppStart = appOverride.getStartTimes().get(0);
            long lastTime = Math.min(lastGlobalStart, lastAppStart);

            logger.d("No Sync data for app: '" + appPkg + "' but we are in a PARTIAL_BLOCK assuming we are blocking for the period: " + (currentTime - lastTime));
            allowedSyncTime += currentTime - lastTime;
        }

        return allowedSyncTime;
    }

    /**
     * Set the Global Override into memory for use in this benefit calculation
     *
     * @param globalOverride global override object to set
     */
    private void setGlobalOverride(GlobalOverride globalOverride) {
        // get the global overrides array
        globalOverride.setStartTimes(arbSql.getGlobalOverrideTimes("STARTED"));
        // Both lists are ascending and reach one week back from timeNow, wider than the benefit
        // window.
        globalOverride.setEndTimes(arbSql.getGlobalOverrideTimes("ENDED"));

        // this is LAST because it needs the start and end times
        checkForGlobalBlock(globalOverride);
    }

    /**
     * This will get the number of GIVEN APPS for a given mode
     *
     * @param mode the app refresh mode (manage, block or allow)
     * @return the List of apps for a given mode
     */
    private List<String> getNumberOfApps(String mode) {
        // Only apps outside learning mode that left it long enough ago; see
        // AppRefreshBenefitSql.getNumberOfApps.
        return arbSql.getNumberOfApps(mode, false);
    }

    /**
     * This will get the number of GIVEN APPS for a given mode and consider if the app is in state == in learning mode
     *
     * @param learning applications are in learning mode
     * @return the List of apps for a given mode
     */
    private List<String> getNumberOfApps(String mode, boolean learning) {
        return arbSql.getNumberOfApps(mode, learning);
    }

    /**
     * These counts stay 0 until getBenefit gets past the off-charge check, and keep the last run's
     * values afterwards.
     */
    public int getNumberManagedApps() {
        return numberManagedApps;
    }

    public int getNumberAllowedApps() {
        return numberAllowedApps;
    }

    public int getNumberBlockedApps() {
        return numberBlockedApps;
    }
}
