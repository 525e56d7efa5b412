package com.solmero.consia.battery.app.benefit.impl;

import com.solmero.consia.battery.app.benefit.BenefitConstants;
import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.dao.AppRefreshStateDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AppSyncTime {

	private static final Logger logger = LoggerFactory.getLogger();
	private BatteryAppDatabase database;
	private Long timeNow;
	private Long time24HrsAgo;
	private AppRefreshBenefitSql arbSql;
	private AppStateSql asSql;
	private int numDays = 1;
	private boolean calculateHrlyBreakdowns;
	private final List<Long> hourlyTimeline = new ArrayList<Long>();
	private final Map<String, List<Integer>> appHrlySyncMins = new HashMap<String, List<Integer>>();
	private final List<Integer> appsHrlySyncMins = new ArrayList<Integer>();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	public AppSyncTime(BatteryAppDatabase database, Long timeNow, Long time24HrsAgo, AppRefreshBenefitSql arbSql, 
			AppStateSql asSql, int numDays, boolean calculateHrlyBreakdowns) {
		this.database = database;
		this.timeNow = timeNow;
		this.time24HrsAgo = time24HrsAgo;
		this.arbSql = arbSql;
		this.asSql = asSql;
		this.numDays = numDays;
		this.calculateHrlyBreakdowns = calculateHrlyBreakdowns;
		// The time line is built only here, from the times given at construction.
		if (calculateHrlyBreakdowns) {
			setHourlyTimeline(time24HrsAgo);
		}
	}

	
	private void setHourlyTimeline(long time24HrsAgo) {
		// Integer division drops a partial hour, so 23.5 h between the two times gives 23 slots
		// and less than an hour gives none.
		int numberOfHours = (int)(((timeNow - time24HrsAgo) / BenefitConstants.NUM_MS_IN_HOUR));
		// The first slot is the top of the hour that holds time24HrsAgo, in the default time zone.
		// Example: 09:37:12 starts the line at 09:00, and the slots run hourly from there.
		Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(time24HrsAgo);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    for (int i=1; i<=numberOfHours; i++) {
	    	hourlyTimeline.add(calendar.getTimeInMillis());
	    	calendar.add(Calendar.HOUR_OF_DAY, 1);
	    }
				
	}


	/**
	 * This method calculates and returns the total allowed sync time based on:
	 * 1) the past 24 hours if the global override state is not full block
	 * 2) the sync on and sync off data of each app
	 * 3) the global and app overrides, where an app in a full block
	 * has no allowed sync time
	 * 
	 * @return The total allowed sync time in minutes
	 */
	public long getSyncTime(AppMode mode, List<String> enabledApps, GlobalOverride override) {
		long timeInMillis = 0;
		long timeInMins = 0;

		/*
		 * If we are calculating the hourly breakdowns we want to populate
		 * the data structures with the apps and the hourly time line so we can 
		 * fill out the hourly breakdowns as we go
		 */
		if (calculateHrlyBreakdowns) {
			// The lists are appended to, not reset, so each call adds another set of zero slots
			// after any earlier ones. This runs before the full-block check, so a fully blocked
			// run still gets its zero slots.
			populateInitialHrlySyncMins(enabledApps);
		}
		/*
		 * First make sure we aren't in full block, if we are no time counts
		 */
		if (override.getType() != GlobalOverrideState.FULL_BLOCK) {
			timeInMillis = getAllowedSyncTime(mode, enabledApps, override);
			// Integer division truncates to whole minutes, so 5,399,999 ms becomes 89 minutes.
			timeInMins = timeInMillis/1000/60;
			logger.d("Allowed Sync Time: " + timeInMillis);
			logger.d("Allowed Sync Time (sec): " + timeInMillis/1000);
			logger.d("Allowed Sync Time (min): " + timeInMins);
		}

		return timeInMins;
	}
	
	/**
	 * Returns a map of all of the apps and its matching hourly sync mins
	 */
	public Map<String, List<Integer>> getAppHrlySyncMins() {
		// Returns the live map that getSyncTime fills. It stays empty unless hourly breakdowns
		// were requested.
		return appHrlySyncMins;
	}
	
	/**
	 * Returns a list of all the apps hourly sync minutes
	 */
	public List<Integer> getAppsHrlySyncMins() {
		// Returns the live list of totals. It stays empty unless hourly breakdowns were requested.
		return appsHrlySyncMins;
	}

	private long getAllowedSyncTime(final AppMode mode, final List<String> appPackages, final GlobalOverride globalOverride) {
		logger.d("Getting allowed sync time for apps in mode: " + mode.name());
		
		Map<String, AppOverride> appOverrides = null;
		AppState appState = new AppState(timeNow, time24HrsAgo, arbSql, asSql);
		long allowedSyncTime = 0;

		/*
		 * Add the App overrides (if there are any) to the data structure
		 */
		appOverrides = appState.setAppOverrides(appPackages);

		/*
		 * Put the app start and end times in a map to keep track of as we go
		 */
		Map<String, AppStartEndTime> appStartEndTimes = updateAppTimes(appPackages, globalOverride, appOverrides);
		
		/*
		 * Now add all of the sync on times, off times to the data structures 
		 */
		TreeMap<String, List<Long>> syncOnTimes = new TreeMap<String, List<Long>>();
		TreeMap<String, List<Long>> syncOnHrlyTimes = new TreeMap<String, List<Long>>();
		arbSql.populateSyncOnMaps(syncOnTimes, syncOnHrlyTimes, timeNow, time24HrsAgo, globalOverride, null);
		TreeMap<String, List<Long>> syncOffTimes = new TreeMap<String, List<Long>>();
		TreeMap<String, List<Long>> syncOffHrlyTimes = new TreeMap<String, List<Long>>();
		arbSql.populateSyncOffMaps(syncOffTimes, syncOffHrlyTimes, timeNow, time24HrsAgo, globalOverride, null);

		
		/*
		 * Now get the actual allowed sync time when the apps were running
		 */
		try{
			allowedSyncTime = getRunningAllowedSyncTime(syncOnTimes, syncOffTimes, appOverrides, appPackages, globalOverride, 
					appStartEndTimes, mode);
			/*
			 * If we are calculating the hourly breakdowns we also want to do that here
			 */
			if (calculateHrlyBreakdowns) {
				// The hourly pass works on syncOnHrlyTimes and syncOffHrlyTimes, separate from the
				// lists filtered above, and repeats the same rules. Keep the two methods in step.
				populateAllowPeriodBreakdowns(syncOnHrlyTimes, syncOffHrlyTimes, appOverrides, appPackages, globalOverride, 
						appStartEndTimes, mode);
			}
		}catch(PersistenceException pe){
			// Only the total pass can throw. On a read or write failure the total stays 0 and the
			// hourly breakdowns are skipped, since the failure comes before them.
			logger.e("Problem getting allowed Sync Time with error: " + pe.getMessage(), pe);
		}


		return allowedSyncTime;
	}

	/*
	 * This method calculates the actual sync time allowed based on the sync
	 * on times, sync off times, the app overrides, global overrides and the
	 * app start end times, and stores each app's benefit in the database.
	 */
	private long getRunningAllowedSyncTime(final Map<String, List<Long>> syncOnTimes, final Map<String, List<Long>> syncOffTimes,  
			final Map<String, AppOverride> appOverrides, final List<String> appPackages, 
			final GlobalOverride globalOverride, final Map<String, AppStartEndTime> appStartEndTimes, final AppMode mode) throws PersistenceException  {
		final AppRefreshStateDao appRefreshStateDao = database.getAppRefreshStateDao();
		long allowedSyncTime = 0L;
		long allowedSyncTimePkg = 0;

		/*
		 * Now calculate the actual allowed sync time and as you go update database benefit fields
		 */
		Collection<AppRefreshStateEntity> appRefreshStateList = appRefreshStateDao.get();
		for (String pkg : appPackages) {
			// Reset for each package, so fully blocked apps and BLOCK-mode apps without data are
			// stored with 0 minutes, which gives a benefit of 100.
			allowedSyncTimePkg = 0;
			/*
			 * Use an empty override when the app has none
			 */
			AppOverride appOverride = appOverrides.get(pkg);
			if (appOverride == null) {
				appOverride = new AppOverride();
			}
			
			/*
			 * A fully blocked app has no allowed sync time
			 */
			if (appOverride.getType() != AppOverrideState.FULL_BLOCK ) {

				/*
				 * Now filter out any times that still cover sync time that no longer applies
				 */
				List<Long> syncOnTimeList = syncOnTimes.get(pkg);
				// Filtering removes entries from the lists held in syncOnTimes and syncOffTimes. A
				// list emptied here is still not null, so the app takes the sorted-times path
				// below and gets no allowed time unless override points are added. It does not get
				// the whole-period assumption made for apps with no data.
				filterOutInvalidTime(pkg, syncOnTimeList, appStartEndTimes);
				List<Long> syncOffTimeList = syncOffTimes.get(pkg);
				filterOutInvalidTime(pkg, syncOffTimeList, appStartEndTimes);

				/*
				 * If there are no sync on or off times we need to see what mode we are in
				 */
				if (syncOnTimeList == null && syncOffTimeList == null) {
					/*
					 * If in allow mode or in manage and not partially blocked we assume the
					 * full 24 Hours was available
					 */
					if ((mode == AppMode.ALLOW || mode == AppMode.MANAGE) 
							&& (appOverride.getType() != AppOverrideState.PARTIAL_BLOCK
							&& globalOverride.getType() != GlobalOverrideState.PARTIAL_BLOCK)) {
						logger.d("No Sync data for " + (mode.name()) + " app: '" + pkg + "' and not blocked assuming we are allowing for the whole period");
						// Counts a full day whatever the actual window length or numDays.
						allowedSyncTimePkg = BenefitConstants.NUM_MS_IN_DAY;
						allowedSyncTime = allowedSyncTime + allowedSyncTimePkg;
					}else if ((mode == AppMode.ALLOW || mode == AppMode.MANAGE) && 
							(appOverride.getType() == AppOverrideState.PARTIAL_BLOCK
							|| globalOverride.getType() == GlobalOverrideState.PARTIAL_BLOCK)) {

						/*
						 * Partially blocked: allow from the latest override end time until now,
						 * or the whole period if there is no end time
						 */
						Long time = getLatestOverrideEndTime(globalOverride, appOverride);
						if(time != Long.MIN_VALUE){
							// Example: a latest end time of 18:00 and now at 24:00 allow 6 h.
							long allowedPeriodTime = timeNow - time;
							allowedSyncTimePkg = allowedPeriodTime;
							allowedSyncTime = allowedSyncTime + allowedPeriodTime;
							logger.d("No Sync data for " + (mode.name()) + " app: '" + pkg + "' and partially blocked with an end time: " + dateFormat.format(time) + " assuming we are allowing for: " + allowedPeriodTime + " (ms)");
						}else{
							allowedSyncTimePkg = BenefitConstants.NUM_MS_IN_DAY;
							allowedSyncTime = allowedSyncTime + allowedSyncTimePkg;
							logger.d("No Sync data for " + (mode.name()) + " app: '" + pkg + "' and partially blocked assuming we are allowing for the whole period");
						}
					} else if (mode == AppMode.BLOCK) {
						/*
						 * If no sync on/off data but app is in block it has no benefit
						 */
						logger.d("No Sync data for " + (AppMode.BLOCK.name()) + " app: '" + pkg + "' assuming we are blocking for the whole period");
					}
				}else{
					/*
					 * Now make a map of the sync on and sync off times to
					 * sort and add the block override times
					 */
					Map<Long, ArrayList<Long>> sortedTimes = new HashMap<Long, ArrayList<Long>>();
					// The order of the next three steps matters. Filtering has to come before
					// addBlockTimes, because the inclusive range check would otherwise remove the
					// override boundaries just added.
					sortedTimes = sortMapsByTime(pkg, syncOnTimeList, syncOffTimeList);

					/*
					 * Now filter out any times that are within a global or app start/end of
					 * a block allow
					 */
					filterOutInvalidTimes(sortedTimes, globalOverride, appOverride);

					/*
					 * Add the override start and end times to the map as blocked times
					 */
					addBlockTimes(sortedTimes, globalOverride, appOverride);
					
			        /*
			         * Calculate the allowed sync time using the end day time, start day time
			         */
					allowedSyncTimePkg = determineAllowedSync(sortedTimes, timeNow, time24HrsAgo, pkg);
					logger.d("Allowed Sync Time: " + allowedSyncTimePkg + " for app: '" + pkg + "'");
					allowedSyncTime = allowedSyncTime + allowedSyncTimePkg;
				}
			} else {
				logger.d("Allowed Sync Time: 0 (Fully Blocked) for app: '" + pkg + "'");
			}
			/*
			 * Set the time on the benefit percentage
			 */
			updateBenefit(pkg, appRefreshStateList, allowedSyncTimePkg);
		}
		/*
		 * Now update the database with benefit rates
		 */
		appRefreshStateDao.update(appRefreshStateList);

		logger.d("Total " + (mode.name()) + " app allowed Sync Time: " + allowedSyncTime);

		return allowedSyncTime;

	}

	/**
	 * This method goes through all of the times and fills in the hourly
	 * breakdowns.
	 */
	private void populateAllowPeriodBreakdowns(final Map<String, List<Long>> syncOnTimes, final Map<String, List<Long>> syncOffTimes,  
			final Map<String, AppOverride> appOverrides, final List<String> appPackages, 
			final GlobalOverride globalOverride, final Map<String, AppStartEndTime> appStartEndTimes, final AppMode mode) {
		
		/*
		 * Now calculate the hourly allowed sync minutes for each app
		 */
		for (String pkg : appPackages) {
			/*
			 * Use an empty override when the app has none
			 */
			AppOverride appOverride = appOverrides.get(pkg);
			if (appOverride == null) {
				appOverride = new AppOverride();
			}

			/*
			 * A fully blocked app has no allowed sync time
			 */
			if (appOverride.getType() != AppOverrideState.FULL_BLOCK ) {

				/*
				 * Now filter out any times that still cover sync time that no longer applies
				 */
				List<Long> syncOnTimeList = syncOnTimes.get(pkg);
				filterOutInvalidTime(pkg, syncOnTimeList, appStartEndTimes);
				List<Long> syncOffTimeList = syncOffTimes.get(pkg);
				filterOutInvalidTime(pkg, syncOffTimeList, appStartEndTimes);

				/*
				 * If there are no sync on or off times we need to see what mode we are in
				 */
				if (syncOnTimeList == null && syncOffTimeList == null) {
					/*
					 * If in allow mode or in manage and not partially blocked we assume the
					 * full 24 Hours was available
					 */
					if ((mode == AppMode.ALLOW || mode == AppMode.MANAGE) 
							&& (appOverride.getType() != AppOverrideState.PARTIAL_BLOCK
							&& globalOverride.getType() != GlobalOverrideState.PARTIAL_BLOCK)) {
						logger.d("No Sync data for " + (mode.name()) + " app: '" + pkg + "' and not blocked assuming we are allowing for the whole period");
						/*
						 * Populate the hourly breakdowns with the hour long time line so will just end up using all 
						 * of the time that is available per hour
						 */
						populateAllowPeriodHrlySyncMins(time24HrsAgo, BenefitConstants.NUM_MS_IN_DAY, pkg);
					}else if ((mode == AppMode.ALLOW || mode == AppMode.MANAGE) && 
							(appOverride.getType() == AppOverrideState.PARTIAL_BLOCK
							|| globalOverride.getType() == GlobalOverrideState.PARTIAL_BLOCK)) {

						/*
						 * Partially blocked: allow from the latest override end time until now,
						 * or the whole period if there is no end time
						 */
						Long time = getLatestOverrideEndTime(globalOverride, appOverride);
						if(time != Long.MIN_VALUE){
							// Spread evenly from the slot holding the end time, so earlier slots
							// keep the zeros they were given at setup.
							long allowedSyncTimePkg = timeNow - time;
							/*
							 * Populate the hourly breakdowns with the current periods allowed time
							 * regardless if it was a full hour in that hour block or just a partial
							 */
							populateAllowPeriodHrlySyncMins(time, allowedSyncTimePkg, pkg);
							logger.d("No Sync data for " + (mode.name()) + " app: '" + pkg + "' and partially blocked with an end time: " + dateFormat.format(time) + " assuming we are allowing for: " + allowedSyncTimePkg + " (ms)");
						}else{
							logger.d("No Sync data for " + (mode.name()) + " app: '" + pkg + "' and partially blocked assuming we are allowing for the whole period");
							/*
							 * Populate the hourly breakdowns with the hour long time line so will just end up using all 
							 * of the time that is available per hour
							 */
							populateAllowPeriodHrlySyncMins(time24HrsAgo, BenefitConstants.NUM_MS_IN_DAY, pkg);
						}
					} else if (mode == AppMode.BLOCK) {
						/*
						 * If no sync on/off data but app is in block it has no benefit
						 */
						logger.d("No Sync data for " + (AppMode.BLOCK.name()) + " app: '" + pkg + "' assuming we are blocking for the whole period");
					}
				}else{
					/*
					 * Now make a map of the sync on and sync off times to
					 * sort and add the block override times
					 */
					Map<Long, ArrayList<Long>> sortedTimes = new HashMap<Long, ArrayList<Long>>();
					sortedTimes =  sortMapsByTime(pkg, syncOnTimeList, syncOffTimeList);

					/*
					 * Now filter out any times that are within a global or app start/end of
					 * a block allow
					 */
					filterOutInvalidTimes(sortedTimes, globalOverride, appOverride);

					/*
					 * Add the override start and end times to the map as blocked times
					 */
					addBlockTimes(sortedTimes, globalOverride, appOverride);
					
			        /*
			         * Calculate the hourly sync minutes using the end day time, start day time
			         */
					determineHrlySyncMins(sortedTimes, timeNow, time24HrsAgo, pkg);
				}
			} else {
				logger.d("Allowed Sync Time: 0 (Fully Blocked) for app: '" + pkg + "'");
			}
		}
	}

	/**
	 * Goes through the global override and the app override and puts
	 * the start and end times in a map for each pkg that we need to stay
	 * within
	 */
	private Map<String, AppStartEndTime> updateAppTimes(final List<String> appPackages, final GlobalOverride globalOverride, final Map<String, AppOverride> appOverrides) {
		Map<String, AppStartEndTime> appStartEndTimes = new TreeMap<String, AppStartEndTime>();
		for (String pkg : appPackages) {
			/*
			 * Put the global times in the map, we may adjust them later
			 */
			AppStartEndTime appStartEndTime = new AppStartEndTime(timeNow, time24HrsAgo);

			/*
			 * Get the app override for this pkg
			 */
			AppOverride appOverride = appOverrides.get(pkg);
			if (appOverride == null) {
				appOverride = new AppOverride();
			}

			/*
			 * Filter out any invalid times
			 */
			filterOutInvalidStartEndTimes(appStartEndTime, globalOverride, appOverride);

			/*
			 * Get the earliest start time and the latest end time of the global and app overrides
			 */
			Long globalStartTime = BenefitUtils.getMinStartTime(globalOverride, appOverride, time24HrsAgo);
			Long globalEndTime = BenefitUtils.getMaxEndTime(globalOverride, appOverride, time24HrsAgo);

			/*
			 * If either the global or the app override is a partial block with only a start time
			 * or only an end time we need to adjust the time period that we factor into the
			 * benefit calculation
			 */
			if (appOverride.getType() == AppOverrideState.PARTIAL_BLOCK 
					|| globalOverride.getType() == GlobalOverrideState.PARTIAL_BLOCK) {
				String overrideType = GlobalOverrideState.PARTIAL_BLOCK.getName() + " or " + AppOverrideState.PARTIAL_BLOCK.getName();

				/*
				 * If there is a start time but no end time the period ends at that start time
				 */
				if (globalStartTime != Long.MAX_VALUE && globalEndTime == Long.MIN_VALUE) {
					// Example: a partial block starting at 14:00 with no end makes this app's
					// window end at 14:00, so later sync times are filtered out.
					appStartEndTime.setTimeNow(globalStartTime);
					logger.d("In " + overrideType 
							+ " with a start time and no end time, setting the time now to (ms): " 
							+ appStartEndTime.getTimeNow() + " date/time: '" + dateFormat.format(appStartEndTime.getTimeNow()) + "'");
				} else if (globalStartTime == Long.MAX_VALUE && globalEndTime != Long.MIN_VALUE) {
					/*
					 * If there is no start time but an end time the period starts at that end time
					 */
					appStartEndTime.setTime24HrsAgo(globalEndTime);
					logger.d("In " + overrideType 
							+ " with no start time and an end time so set the 24 Hour Ago time to (ms): " 
							+ appStartEndTime.getTime24HrsAgo() + " date/time: '" + dateFormat.format(appStartEndTime.getTime24HrsAgo()) + "'");
				}
			}


			/*
			 * Set the app start end time for this pkg
			 */
			appStartEndTimes.put(pkg, appStartEndTime);
		}

		return appStartEndTimes;
	}
	
	
	/**
	 * This method filters out any invalid times for a pkg from any of the input lists before calculating
	 * the allowed sync time
	 */
	private void filterOutInvalidTime(final String pkg, final List<Long> syncList, final Map<String, AppStartEndTime> appStartEndTimes) {
		AppStartEndTime appStartEndTime = appStartEndTimes.get(pkg);
		if (appStartEndTime != null) {
			if (syncList != null) {
				Iterator<Long> syncListIterator = syncList.iterator();
				while (syncListIterator.hasNext()) {
					Long time = syncListIterator.next();
					/*
					 * If the input time falls outside the time boundary either because it is previous
					 * 24 hours ago or it is after time now it must be removed since it is invalid
					 */
					if (isTimeInvalid(time, appStartEndTime)) {
						syncListIterator.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Runs before the window is narrowed in updateAppTimes, so override times are checked against
	 * the full time24HrsAgo to timeNow window. The same global override is filtered once per
	 * package, and entries are removed through the lists the overrides return.
	 */
	private void filterOutInvalidStartEndTimes(final AppStartEndTime appStartEndTime, final GlobalOverride globalOverride, 
			final AppOverride appOverride) {
		/*
		 * Filter the global override times
		 */
		List<Long> globalStartTimes = globalOverride.getStartTimes();
		if (globalStartTimes != null) {
			Iterator<Long> globalStartTimesIterator = globalStartTimes.iterator();
			while (globalStartTimesIterator.hasNext()) {
				Long time = globalStartTimesIterator.next();
				/*
				 * If the input time falls outside the time boundary either because it is previous
				 * 24 hours ago or it is after time now it must be removed since it is invalid
				 */
				if (isTimeInvalid(time, appStartEndTime)) {
					globalStartTimesIterator.remove();
				}
			}
		}
		List<Long> globalEndTimes = globalOverride.getEndTimes();
		if (globalEndTimes != null) {
			Iterator<Long> globalEndTimesIterator = globalEndTimes.iterator();
			while (globalEndTimesIterator.hasNext()) {
				Long time = globalEndTimesIterator.next();

				/*
				 * If the input time falls outside the time boundary either because it is previous
				 * 24 hours ago or it is after time now it must be removed since it is invalid
				 */
				if (isTimeInvalid(time, appStartEndTime)) {
					globalEndTimesIterator.remove();
				}

			}
		}

		/*
		 * Filter the app override times
		 */
		List<Long> appStartTimes = appOverride.getStartTimes();
		if (appStartTimes != null) {
			Iterator<Long> appStartTimesIterator = appStartTimes.iterator();
			while (appStartTimesIterator.hasNext()) {
				Long time = appStartTimesIterator.next();

				/*
				 * If the input time falls outside the time boundary either because it is previous
				 * 24 hours ago or it is after time now it must be removed since it is invalid
				 */
				if (isTimeInvalid(time, appStartEndTime)) {
					appStartTimesIterator.remove();
				}

			}
		}
		List<Long> appEndTimes = appOverride.getEndTimes();
		if (appEndTimes != null) {
			Iterator<Long> appEndTimesIterator = appEndTimes.iterator();
			while (appEndTimesIterator.hasNext()) {
				Long time = appEndTimesIterator.next();

				/*
				 * If the input time falls outside the time boundary either because it is previous
				 * 24 hours ago or it is after time now it must be removed since it is invalid
				 */
				if (isTimeInvalid(time, appStartEndTime)) {
					appEndTimesIterator.remove();
				}

			}
		}
	}
	
	
	private void updateBenefit(final String pkg, final Collection<AppRefreshStateEntity> appRefreshStateList, final long allowedSyncTimePkg) {
		/*
		 * Find the matching app refresh state for this package and set its benefit and benefit generated date
		 */
		for (AppRefreshStateEntity appRefreshState : appRefreshStateList) {
			// The package match ignores case and updates every matching entry. A package with no
			// entry is not stored.
			if (appRefreshState != null && appRefreshState.getPkg().equalsIgnoreCase(pkg)) {
				// Truncates to whole minutes, so 119,999 ms becomes 1 minute.
				long allowedSyncTimePkgMins = (allowedSyncTimePkg/1000/60);
				appRefreshState.setNumberMinsAllowedSync((int)allowedSyncTimePkgMins);
				// Taken once per matching entry, so apps in one run can get slightly different
				// generated dates.
				long dateNow = new Date().getTime();
				appRefreshState.setBenefitGeneratedDate(dateNow);
				int benefit = 0;
				// Benefit is the whole-percent share of the period that was not allowed to sync.
				// Example: 720 allowed minutes with numDays 1 give round(50.0) = 50, so the
				// benefit is 50, and 1440 minutes give 0. More than 1440 × numDays minutes makes
				// the benefit negative.
				double baseBenefit = ((((double)allowedSyncTimePkgMins/1440.0)/(double)numDays)*100.0);
				baseBenefit = Math.round(baseBenefit);
				benefit = 100 - ((int)baseBenefit);
				appRefreshState.setBenefit(benefit);
			}
		}
	}

	/**
	 * Walks the time points in ascending key order, since sortMapsByTime builds a TreeMap, and
	 * adds up the allowed stretches. An ALLOWED point opens or continues a window, a BLOCKED point
	 * closes it, and a trailing ALLOWED runs to endDayTime. Time before the first point is never
	 * counted. Example: ON at 08:00, OFF at 10:00, ON at 20:00 and endDayTime 24:00 give 2 h + 4 h
	 * = 6 h.
	 */
	private long determineAllowedSync(Map<Long, ArrayList<Long>> sortedTimes, Long endDayTime, Long startDayTime, String pkg) {
		Long startTime = 0L;
		Long endTime = -1L;
		Long previousTime = 0L;
		Long allowedTime = 0L;
		Long actualState = BenefitConstants.NO_STATE;
		// index advances once per value, not once per key, while the last-key checks compare it
		// with the key count. They line up with the last key only while every earlier key holds a
		// single value.
		long index = 0;
		for(Map.Entry<Long, ArrayList<Long>> entry : sortedTimes.entrySet()){
			ArrayList<Long> values = entry.getValue();
			/*
			 * When a time is both allowed and blocked treat it as allowed
			 * so as to err on the side of finding benefit
			 */
			if (values.contains(BenefitConstants.ALLOWED) && values.contains(BenefitConstants.BLOCKED)) {
				values.remove(BenefitConstants.BLOCKED);
			}
			for (Long value : values) {
				if (value == BenefitConstants.BLOCKED) {
					endTime = entry.getKey();
						/*
						 * If we were previously allowed and now blocked add the previous window to the total
						 */
						if(actualState == BenefitConstants.ALLOWED){
							allowedTime = allowedTime + (endTime - startTime);
						}
					
					actualState = BenefitConstants.BLOCKED;
				}else{
					previousTime = startTime;
					startTime = entry.getKey();

						/*
						 * If we have a previous state of blocked or nothing yet
						 * then we don't need to record the time change, we just 
						 * need to hold onto it for when we set our next allowed time
						 * otherwise add the time since the previous allowed time to the total
						 */
						if(actualState == BenefitConstants.BLOCKED || actualState == BenefitConstants.NO_STATE){
							/*
							 * If this is the last key in the list the app stays allowed
							 * until the end of the day
							 */
							if (index == sortedTimes.keySet().size() - 1) {
								allowedTime = allowedTime + (endDayTime - startTime);
							}
						}else{
							// Two ALLOWED points in a row both count: the stretch between them is
							// added here, so a repeated ON does not restart the window.
							allowedTime = allowedTime + (startTime - previousTime);
							if (index == sortedTimes.keySet().size() - 1) {
								allowedTime = allowedTime + (endDayTime - startTime);
							}
						}
					
					actualState = BenefitConstants.ALLOWED;
				}
				index++;
			}
		}
		
		return allowedTime;
	}
	
	private void determineHrlySyncMins(final Map<Long, ArrayList<Long>> sortedTimes, 
			final Long endDayTime, final Long startDayTime, final String pkg) {
		long startTime = 0L;
		long endTime = -1L;
		long previousTime = 0L;
		long actualState = BenefitConstants.NO_STATE;
		long index = 0;
		for (Map.Entry<Long, ArrayList<Long>> entry : sortedTimes.entrySet()) {
			ArrayList<Long> values = entry.getValue();
			/*
			 * When a time is both allowed and blocked treat it as allowed
			 * so as to err on the side of finding benefit
			 */
			if (values.contains(BenefitConstants.ALLOWED) && values.contains(BenefitConstants.BLOCKED)) {
				values.remove(BenefitConstants.BLOCKED);
			}
			for (long value : values) {
				if (value == BenefitConstants.BLOCKED) {
					endTime = entry.getKey();
					/*
					 * If we were previously allowed and now blocked add the previous window to the total
					 */
					if(actualState == BenefitConstants.ALLOWED){
						populateHrlySyncMins(pkg, startTime, endTime);
					}
					actualState = BenefitConstants.BLOCKED;
				} else {
					previousTime = startTime;
					startTime = entry.getKey();

					/*
					 * If we have a previous state of blocked or nothing yet
					 * then we don't need to record the time change, we just 
					 * need to hold onto it for when we set our next allowed time
					 * otherwise add the time since the previous allowed time to the total
					 */
					if (actualState == BenefitConstants.BLOCKED || actualState == BenefitConstants.NO_STATE) {
						/*
						 * If this is the last key in the list the app stays allowed
						 * until the end of the day
						 */
						if (index == sortedTimes.keySet().size() - 1) {
							populateHrlySyncMins(pkg, startTime, endDayTime);
						}
					} else {
						populateHrlySyncMins(pkg, previousTime, startTime);
						if (index == sortedTimes.keySet().size() - 1) {
							populateHrlySyncMins(pkg, startTime, endDayTime);
						}
					}
					actualState = BenefitConstants.ALLOWED;
				}
				index++;
			}
		}


	}
	
	/**
	 * Sets up the total and the per app hourly minutes lists with a 0
	 * for each hour in the hourly time line
	 * @param enabledApps
	 */
	private void populateInitialHrlySyncMins(List<String> enabledApps) {
		/*
		 * Set up the array for the apps hourly minutes
		 */
		for (int i=0; i<hourlyTimeline.size(); i++) {
			appsHrlySyncMins.add(0);
		}
		
		/*
		 * Set up each apps hourly minutes
		 */
		for (String enabledApp : enabledApps) {
			List<Integer> perHrSyncMins = new ArrayList<Integer>();
			for (int i=0; i<hourlyTimeline.size(); i++) {
				perHrSyncMins.add(0);
			}
			appHrlySyncMins.put(enabledApp, perHrSyncMins);
		}
	}
	
	/**
	 * Populates a single app's hourly breakdown for the creating sync mins per hour.
	 * It goes through the hourly timeline and keeps adding the minutes per hour
	 * to the same app.
	 * @param pkg - the app package name
	 * @param startTime - the allowed time period start in millis
	 * @param endTime - the allowed time period end in millis
	 */
	private void populateHrlySyncMins(String pkg, long startTime, long endTime) {
		/*
		 * Get the single app breakdown
		 */
		List<Integer> perHrSyncMins = appHrlySyncMins.get(pkg);
		/*
		 * Now add each time period minutes to each hour that applies
		 */
		long endTimeMax = hourlyTimeline.get(hourlyTimeline.size()-1) + BenefitConstants.NUM_MS_IN_HOUR;
		// A period that crosses an hour boundary is split. Its start moves to the boundary, so the
		// next slot picks up the rest. Example: 10:20 to 11:45 adds 40 minutes to the 10:00 slot
		// and 45 to the 11:00 slot. A period starting before the first slot is not counted, and
		// one running past the last slot stops at that slot's end.
		for (int i=0; i<hourlyTimeline.size(); i++) {
			long fromTimeMillis = hourlyTimeline.get(i);
			long toTimeMillis = 0;
			/*
			 * Until we are on the last hour we can get the "to" time from the next hour
			 * after setting the "from" time to this hour
			 */
			if (i+1 < hourlyTimeline.size()) {
				toTimeMillis = hourlyTimeline.get(i+1);
			} else {
				/*
				 * If we are on the last hour set the "to" time to the end of this hour
				 */
				toTimeMillis = endTimeMax;
			}
			/*
			 * If the period "from" time falls within this hours range
			 */
			if (startTime >= fromTimeMillis && startTime < toTimeMillis) {
				int minutes = 0;
				/*
				 * If the period ends within this hour we just use that minutes
				 */
				if (endTime < toTimeMillis) {
					/*
					 * Get the difference between the the two times in minutes
					 */
					minutes = (int)((endTime - startTime)/BenefitConstants.NUM_MS_IN_MIN);
				} else {
					/*
					 * If the period time spans past this hour we just use the
					 * hours remaining minutes and carry on with the next hour
					 */
					minutes = (int)((toTimeMillis - startTime)/BenefitConstants.NUM_MS_IN_MIN);
					/*
					 * Set this as the new start time since this is how
					 * far down the hours it was used
					 */
					startTime = toTimeMillis;
				}
				/*
				 * Add it to the totals
				 */
				appsHrlySyncMins.set(i, (appsHrlySyncMins.get(i) + minutes));
				/*
				 * Set this hours new minutes
				 */
				perHrSyncMins.set(i, (perHrSyncMins.get(i) + minutes));
			}
		}
	}
	
	/**
	 * Spreads the given duration evenly over the hours from the hour containing
	 * the from time to the end of the hourly time line, setting the app's minutes
	 * for those hours and adding them to the totals
	 * @param fromTime - the start of the allowed period in millis
	 * @param duration - duration in millis 
	 * @param pkg - the app package name
	 */
	private void populateAllowPeriodHrlySyncMins(long fromTime, long duration, String pkg) {
		/*
		 * Loop through and find the index that matches the fromTime
		 */
		int minutesPerHour = 0;
		long endTimeStampMax = hourlyTimeline.get(hourlyTimeline.size()-1) + BenefitConstants.NUM_MS_IN_HOUR;
		int hoursRemaining = 0;
		int index = 0;
		// Finds the slot holding fromTime. hoursRemaining counts that slot and every later one.
		for (int i=0; i<hourlyTimeline.size(); i++) {
			index = i;
			long fromTimeStamp = hourlyTimeline.get(i);
			long toTimeStamp = 0;
			if (i+1 < hourlyTimeline.size()) {
				toTimeStamp = hourlyTimeline.get(i+1);
			} else {
				toTimeStamp = endTimeStampMax;
			}
			if (fromTime >= fromTimeStamp && fromTime < toTimeStamp) {
				hoursRemaining = hourlyTimeline.size() - i;
				break;
			}
		}
		/*
		 * If no hour matches the fromTime start from the first hour
		 */
		if (hoursRemaining == 0) {
			// When fromTime is in no slot, hoursRemaining stays 0, so minutesPerHour stays 0 and
			// every slot from the first is written as 0.
			index = 0;
		}
		/*
		 * If hours remaining greater than 0 then get the minutes that will be used
		 * evenly each hour so we don't need to record these times for any of the 
		 * previous hours
		 */
		if (hoursRemaining > 0) {
			// Spreads the duration evenly and truncates. 210 minutes over 4 remaining hours give
			// 52 per hour, and a 24 h duration over 24 slots gives 60 each.
			minutesPerHour = (int)(duration/hoursRemaining/BenefitConstants.NUM_MS_IN_MIN);
		}
		/*
		 * Add the minutes per hour to the array for this app
		 */
		List<Integer> existingMinutes = appHrlySyncMins.get(pkg);
		/*
		 * Start from the index we found and go through until all of the hours remaining are 
		 * set with each hours minutes
		 */
		for (int i=index; i<hourlyTimeline.size(); i++) {
			/*
			 * Set the added up total per app hours
			 */
			int existing = appsHrlySyncMins.get(i);
			int newTotal = existing + minutesPerHour;
			// Totals are added to, but the app's own slots are then overwritten with
			// minutesPerHour rather than added to.
			appsHrlySyncMins.set(i, newTotal);
			/*
			 * Set the existing hours minutes
			 */
			existingMinutes.set(i, minutesPerHour);
		}
		
	}
	
	/**
	 * Returns a TreeMap, so callers iterate in ascending time. Duplicate times collect several
	 * values under one key. At a time holding both kinds, ALLOWED comes before BLOCKED because
	 * sync ON times are added first.
	 */
	private Map<Long, ArrayList<Long>> sortMapsByTime(final String pkg, List<Long> syncOnList, List<Long> syncOffList) {
		TreeMap<Long, ArrayList<Long>> sortedTimes = new TreeMap<Long, ArrayList<Long>>();
		/*
		 * Now go through and sort the sync on times first by adding an allowed state at that key
		 */
		if (syncOnList != null) {
			Iterator<Long> syncOnListIterator = syncOnList.iterator();
			while (syncOnListIterator.hasNext()) {
				Long time = syncOnListIterator.next();
				if (sortedTimes.containsKey(time)) {
					ArrayList<Long> values = sortedTimes.get(time);
					values.add(BenefitConstants.ALLOWED);
					sortedTimes.put(time, values);
				} else {
					ArrayList<Long> values = new ArrayList<Long>();
					values.add(BenefitConstants.ALLOWED);
					sortedTimes.put(time, values);
				}
			}
		}
		
		/*
		 * Now add the sync off times by adding a blocked state at that key
		 */
		if (syncOffList != null) {
			Iterator<Long> syncOffListIterator = syncOffList.iterator();
			while (syncOffListIterator.hasNext()) {
				Long time = syncOffListIterator.next();

				if (sortedTimes.containsKey(time)) {
					ArrayList<Long> values = sortedTimes.get(time);
					values.add(BenefitConstants.BLOCKED);
					sortedTimes.put(time, values);
				} else {
					ArrayList<Long> values = new ArrayList<Long>();
					values.add(BenefitConstants.BLOCKED);
					sortedTimes.put(time, values);
				}

			}
		}
		
		return sortedTimes;
	}
	
	
	/*
	 * This method returns the last end time found if there are multiple
	 */
	private Long getLatestOverrideEndTime(GlobalOverride globalOverride, AppOverride appOverride) {
		// Long.MIN_VALUE means neither override has a non-null end time, and callers test for it.
		// Otherwise this is the largest end time across both overrides.
		Long time = Long.MIN_VALUE;
		/*
		 * Check the global override end times
		 */
		List<Long> globalEndTimes = globalOverride.getEndTimes();

		if (globalEndTimes != null) {
			Iterator<Long> globalEndTimesIterator = globalEndTimes.iterator();
			while (globalEndTimesIterator.hasNext()) {
				Long endTime = globalEndTimesIterator.next();
				if (endTime != null && endTime > time) {
					time = endTime;
				}
			}
		}
		List<Long> appEndTimes = appOverride.getEndTimes();
		/*
		 * Check the app override end times
		 */
		if (appEndTimes != null) {
			Iterator<Long> appEndTimesIterator = appEndTimes.iterator();
			while (appEndTimesIterator.hasNext()) {
				Long endTime = appEndTimesIterator.next();
				if (endTime != null && endTime > time) {
					time = endTime;
				}
			}
		}

		return time;
	}
	
	
	/**
	 * Any times that fall outside the start time and now should not be counted in the benefit calculations
	 * @param time
	 * @param appStartEndTime
	 * @return true if the time is invalid
	 */
	private boolean isTimeInvalid(Long time, AppStartEndTime appStartEndTime) {
		// Both bounds are inclusive, so a time exactly at the window start or at now is kept.
		return time < appStartEndTime.getTime24HrsAgo() 
					|| time > appStartEndTime.getTimeNow();
	}
	/**
	 * When the global or app override is a block allow in period, removes all of
	 * the times that fall within one of the override start/end ranges
	 * @param sortedTimes
	 * @return the same map with the invalid times removed
	 */
	private Map<Long, ArrayList<Long>> filterOutInvalidTimes(Map<Long, ArrayList<Long>> sortedTimes, 
			GlobalOverride globalOverride, AppOverride appOverride) {
		/*
		 * Filter out any times not within the allowed period because we are inside a blocked region
		 */
		if (globalOverride.getType() == GlobalOverrideState.BLOCK_ALLOW_IN_PERIOD
				|| appOverride.getType() == AppOverrideState.BLOCK_ALLOW_IN_PERIOD) {

			// Once either override is BLOCK_ALLOW_IN_PERIOD, the ranges of both overrides are
			// checked, and a matching key is dropped together with all of its ALLOWED and BLOCKED
			// values.
			Iterator<Map.Entry<Long, ArrayList<Long>>> entries = sortedTimes.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<Long, ArrayList<Long>> entry = (Map.Entry<Long, ArrayList<Long>>) entries.next();
				/*
				 * Either remove it from the list or leave it depending on the blocked allow start and end
				 * times
				 */
				Long keyTime = entry.getKey();
				if (isTimeInvalid(keyTime, globalOverride, appOverride)) {
					entries.remove();
				}
			}
		}
		return sortedTimes;
	}
	
	/*
	 * This method adds the global and/or app blocked periods to be counted as blocked periods
	 * for this current period
	 */
	private void addBlockTimes(Map<Long, ArrayList<Long>> sortedTimes, GlobalOverride globalOverride, AppOverride appOverride) {
		// Both the start and the end of each override range go in as BLOCKED. With the points
		// inside the range already removed, no allowed time is counted across it, and the app
		// counts as allowed again only at its next sync ON after the range.
		if (globalOverride.getType() == GlobalOverrideState.BLOCK_ALLOW_IN_PERIOD
				|| appOverride.getType() == AppOverrideState.BLOCK_ALLOW_IN_PERIOD) {
			/*
			 * Add the global override entries to the map
			 */
			List<Long> globalStartTimes = globalOverride.getStartTimes();
			List<Long> globalEndTimes = globalOverride.getEndTimes();

			int i = 0, j = 0;
			if (globalStartTimes != null && globalEndTimes != null) {
				// Starts and ends are paired by list position, and extra entries in the longer
				// list are ignored.
				while ( i < globalStartTimes.size() && j < globalEndTimes.size() ){
					Long globalStartTime = globalStartTimes.get(i);
					Long globalEndTime = globalEndTimes.get(j);

					/*
					 * Add the block because this is the start of the override
					 */
					ArrayList<Long> values = new ArrayList<Long>();
					values.add(BenefitConstants.BLOCKED);
					// put replaces whatever list already sits at this time, so a sync ON or OFF at
					// exactly an override boundary gives way to a single BLOCKED.
					sortedTimes.put(globalStartTime, values);

					/*
					 * Add the end of the override as a blocked time too
					 */
					ArrayList<Long> values2 = new ArrayList<Long>();
					values2.add(BenefitConstants.BLOCKED);
					sortedTimes.put(globalEndTime, values2);

					i++;
					j++;
				}
			}
			/*
			 * Add the app override entries to the map
			 */
			List<Long> appStartTimes = appOverride.getStartTimes();
			List<Long> appEndTimes = appOverride.getEndTimes();
			i = 0;
			j = 0;
			if (appStartTimes != null && appEndTimes != null) {
				while ( i < appStartTimes.size() && j < appEndTimes.size() ){
					Long appStartTime = appStartTimes.get(i);
					Long appEndTime = appEndTimes.get(j);

					/*
					 * Add the block because this is the start of the override
					 */
					ArrayList<Long> values = new ArrayList<Long>();
					values.add(BenefitConstants.BLOCKED);
					sortedTimes.put(appStartTime, values);

					/*
					 * Add the end of the override as a blocked time too
					 */
					ArrayList<Long> values2 = new ArrayList<Long>();
					values2.add(BenefitConstants.BLOCKED);
					sortedTimes.put(appEndTime, values2);

					i++;
					j++;
				}
			}

		}
	}

	/**
	 * Any times that fall inside one of the global or app override start/end ranges
	 * should not be counted in the benefit calculations
	 * @param keyTime
	 * @param globalOverride
	 * @param appOverride
	 * @return true if the time is invalid
	 */
	private boolean isTimeInvalid(Long keyTime, GlobalOverride globalOverride, AppOverride appOverride) {
		boolean isInvalidTime = false;
		/*
		 * Check the global override ranges
		 */
		List<Long> globalStartTimes = globalOverride.getStartTimes();
		List<Long> globalEndTimes = globalOverride.getEndTimes();

		int i = 0, j = 0;
		if (globalStartTimes != null && globalEndTimes != null) {
			// Ranges are paired by position, and a pair with a null start or end is skipped.
			while ( i < globalStartTimes.size() && j < globalEndTimes.size() ){
				Long globalStartTime = globalStartTimes.get(i);
				Long globalEndTime = globalEndTimes.get(j);

				/*
				 * If the time point falls in between a start and end time on the
				 * global override timeline we want to filter it out
				 */
				if (globalStartTime != null && globalEndTime != null) {
					// Range ends are inclusive, so a point equal to a start or an end time is
					// removed.
					if (globalStartTime <= keyTime && keyTime <= globalEndTime) {
						logger.d("The time: " + keyTime + " falls within the range, globalStartTime: " + globalStartTime 
								+ " and, globalEndTime: " + globalEndTime + " so invalid");
						isInvalidTime = true;
					}
				}
				i++;
				j++;
			}
		}

		/*
		 * Check the app override ranges
		 */
		List<Long> appStartTimes = appOverride.getStartTimes();
		List<Long> appEndTimes = appOverride.getEndTimes();
		i = 0;
		j = 0;
		if (appStartTimes != null && appEndTimes != null) {
			while ( i < appStartTimes.size() && j < appEndTimes.size() ){
				Long appStartTime = appStartTimes.get(i);
				Long appEndTime = appEndTimes.get(j);

				/*
				 * If the time point falls in between a start and end time on the
				 * app override timeline we want to filter it out
				 */
				if (appStartTime != null && appEndTime != null) {
					if (appStartTime <= keyTime && keyTime <= appEndTime) {
						logger.d("The time: " + keyTime + " falls within the range, appStartTime: " + appStartTime 
								+ " and, appEndTime: " + appEndTime + " so invalid");
						isInvalidTime = true;
					}
				}
				i++;
				j++;
			}
		}

		return isInvalidTime;

	}
}
