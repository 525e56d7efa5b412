/*
 * Turns a list of historical usage events into maps keyed by calendar date, and in the evaluation
 * half also by a slot of the day, then walks a range of days and records for each day whether, or
 * how much, that day appears in the map. The dynamic half runs in two steps:
 * buildDynamicDayMonthYearIntervals fills dynamicDmyIntervalMap, and buildDynamicUsageHistory must
 * follow to read it into the dynamic match lists. The evaluation half is ordered the same way:
 * getDayOfWeekIntervals stores its per-date map in dmyIntervalMap, which getTotalIntervalCount
 * later reads into dowMatches or timePeriodMatches. All maps and lists are static, so each build
 * clears or replaces the previous result for every caller.
 */
package com.solmero.consia.algs.predict.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AppPredictUtils {
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Boxed constants stored into the maps and match lists as the hit (one) and miss (zero)
	 * markers.
	 */
	private static final Double zero = 0d;
	private static final Double one = 1d;
	/**
	 * Date keys of days with usage overlapping the requested time-of-day window. Values are always
	 * one, since only putOneInMap writes here.
	 */
	private static final Map<String, Double> dynamicDmyIntervalMap = Maps
			.newHashMap();
	/**
	 * One entry per day walked by buildDynamicUsageHistory: one for a hit, zero for a miss.
	 */
	private static final List<Double> dynamicAllMatches = Lists.newArrayList();
	/**
	 * Values that getTotalIntervalCount looks up in dmyIntervalMap, one per counted day, ordered
	 * latest day first after the final reverse.
	 */
	protected static final List<Double> dowMatches = Lists.newArrayList();
	protected static final List<Double> timePeriodMatches = Lists.newArrayList();
	/**
	 * Subsets of the dynamic walk. dynamicDowMatches gets the days that share a day of week with
	 * actualCurrent or actualFinal. dynamicTimePeriodMatches gets the days that share their
	 * weekday-or-weekend kind.
	 */
	protected static final List<Double> dynamicDowMatches = Lists.newArrayList();
	protected static final List<Double> dynamicTimePeriodMatches = Lists.newArrayList();
	/**
	 * Replaced wholesale by getDayOfWeekIntervals. getTotalIntervalCount looks up keys here, so it
	 * stays empty until that call runs.
	 */
	private static Map<String, Double> dmyIntervalMap = Maps.newHashMap();
	
	/**
	 * Above 1, each per-day match is logged; above 2, dynamicDmyIntervalMap is also dumped.
	 */
	protected static int verboseLevel = 0;

	
//	#####################
//	#dynamic functions.#
//	#####################
	
	static void buildDynamicDayMonthYearIntervals(List<HistoricalEvent> historicalEvents, boolean includeLocation, Calendar calStart, Calendar calEnd) {
		dynamicDmyIntervalMap.clear();
		// If both ends fall on the same day of week, the window is one time-of-day range.
		// Otherwise it is split at midnight: for example, 22:00 to 02:00 becomes 22:00-23:59 on
		// the start day and 00:00-02:00 on the end day.
		if (sameDayOfWeek((calEnd),(calStart))) {
			setDynamicIntervals(historicalEvents,includeLocation, (calStart), calEnd, dynamicDmyIntervalMap);
		} else {
			// Only the hour and minute of these windows matter to setDynamicIntervals, so the
			// seconds set here have no effect on matching.
			Calendar end = (Calendar) calStart.clone();
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			setDynamicIntervals(historicalEvents,includeLocation, (calStart), end, dynamicDmyIntervalMap);
			Calendar start = (Calendar) calEnd.clone();
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 1);
			setDynamicIntervals(historicalEvents,includeLocation, start, (calEnd), dynamicDmyIntervalMap);
		}
	}
	
	static void buildDynamicUsageHistory(Calendar calStart, Calendar calEnd, Calendar actualCurrent, Calendar actualFinal, String placeId) {
		if(verboseLevel > 2){
			logger.d("");
			logger.d("dynamicDmyIntervalMap");
			for (Map.Entry<String, Double> entry : dynamicDmyIntervalMap.entrySet()) {
				logger.d(entry.getKey() + "\t" + entry.getValue());
			}
			logger.d("");
		}
		
		dynamicTimePeriodMatches.clear();
		dynamicDowMatches.clear();
		dynamicAllMatches.clear();
		// Cloned so that the caller's calStart is not advanced by the day loop.
		Calendar cal = (Calendar) calStart.clone();
		String calEndKey = generateKeyFromDate(calEnd);
		// The walk stops before calEnd's day: the date-key test ends it once cal reaches calEnd's
		// calendar day, even if cal's time is still earlier.
		while (cal.getTimeInMillis() < calEnd.getTimeInMillis()
				&& !generateKeyFromDate(cal).equalsIgnoreCase(calEndKey)) {
			// Keys are compared as strings, so the prefix chosen here must agree with the
			// includeLocation flag used when the map was built; otherwise no day matches.
			String key = generateKey(cal, !placeId.equals(""), placeId);
			if (dynamicDmyIntervalMap.containsKey(key)) {
				dynamicAllMatches.add(one);
				// weekday returns a boolean, so this tests whether cal has the same
				// weekday-or-weekend kind as either reference day, not the same day.
				if (((weekday(cal) == weekday(actualCurrent)) || (weekday(cal) == weekday(actualFinal)))) {
					if(verboseLevel > 1){
					logger.d("match (wd/we): %s", key);
					}
					dynamicTimePeriodMatches.add(one);
				}
				if ((sameDayOfWeek((actualCurrent), (cal)))
						|| sameDayOfWeek((actualFinal), (cal))) {
					if(verboseLevel > 1){
					logger.d("match (dow): %s", key);
					}
					dynamicDowMatches.add(one);
				}
			} else {
				dynamicAllMatches.add(zero);
				if (((weekday(cal) == weekday(actualCurrent)) || (weekday(cal) == weekday(actualFinal)))) {
					if(verboseLevel > 1){
					logger.d("no match (wd/we): %s", key);
					}
					dynamicTimePeriodMatches.add(zero);
				}
				if (sameDayOfWeek((actualCurrent), (cal))
						|| sameDayOfWeek((actualFinal), (cal))) {
					if(verboseLevel > 1){
					logger.d("no match (dow): %s", key);
					}
					dynamicDowMatches.add(zero);
				}
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
	
	private static boolean sameDayOfWeek(Calendar cal, Calendar end) {
		return end.get(Calendar.DAY_OF_WEEK) == cal.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Marks the date of each event whose time of day overlaps the window from rangeStart to
	 * rangeEnd; only hour and minute are compared, never the dates. The singleDay flag only
	 * decides whether keys get the event's place id prefix. Example: with a window of 08:00-10:00
	 * (480 to 600), a same-day event from 09:30 to 11:00 (570 to 660) passes both tests and marks
	 * its start date.
	 */
	public static void setDynamicIntervals(List<HistoricalEvent> historicalEvents, boolean singleDay, Calendar rangeStart, Calendar rangeEnd, Map<String, Double> map){
		int numStart = getEventMinute(rangeStart);
		int numEnd = getEventMinute(rangeEnd);
		for(HistoricalEvent historicalEvent : historicalEvents){
			Calendar startDate = historicalEvent.getStartDate();
			int keyStart = getEventMinute(startDate);
			int dayStart = startDate.get(Calendar.DAY_OF_WEEK);
			Calendar endDate = historicalEvent.getEndDate();
			int dayEnd = endDate.get(Calendar.DAY_OF_WEEK);
			// When an event ends on a different weekday, its start date is marked if it began by
			// the window's end. Otherwise its end date is marked if it ended at or after the
			// window's start.
			if(dayStart == dayEnd){
				if(keyStart <= numEnd){
					if(getEventMinute(endDate) >= numStart){
						putOneInMap(singleDay, map, historicalEvent, startDate);
					}
				}
			}else{
				if(keyStart<=numEnd){
					putOneInMap(singleDay, map, historicalEvent, startDate);
				} else if (getEventMinute(endDate)>=numStart){
					putOneInMap(singleDay, map, historicalEvent, endDate);
				}
			}
		}
	}
	
	/**
	 * The key is the optional placeId_ prefix followed by the date string from appendDateString.
	 */
	public static String generateKey(Calendar cal, boolean appendName, String placeId){
		StringBuilder builder = new StringBuilder();
		if(appendName){
			builder.append(placeId).append('_');
		}
		appendDateString(cal, builder);
		return builder.toString();
	}
	
	public static String generateKeyFromDate(Calendar date){
		StringBuilder builder = new StringBuilder();
		appendDateString(date, builder);
		return builder.toString();
	}
	
	
	/**
	 * Minute of the day, from 0 to 1439; for example, 13:30 gives 810.
	 */
	private static int getEventMinute(Calendar rangeEnd) {
		return (rangeEnd.get(Calendar.MINUTE)+rangeEnd.get(Calendar.HOUR_OF_DAY)*60);
	}

	/**
	 * The place id is prefixed only when it is non-empty, in the same placeId_ form that
	 * getDayMonthYearIntervals uses when useLatLng is set.
	 */
	private static String generateKeyWithInterval(Calendar calendar, long interval, String placeId){
		StringBuilder builder = new StringBuilder();
		if (!placeId.equals("")){
			builder.append(placeId).append('_');
		}
		appendKeyWithInterval(calendar, interval, builder);
		return builder.toString();
	}
	
	static String generateKeyWithInterval(Calendar calendar, long interval){
		StringBuilder builder = new StringBuilder();
		appendKeyWithInterval(calendar, interval, builder);
		return builder.toString();
	}
	
	private static void appendKeyWithInterval(Calendar calendar, long interval,
			StringBuilder builder) {
		appendDateString(calendar, builder);
		builder.append('_').append(interval);
	}
	
	/**
	 * Index of the slot of the day containing cal's time, from 0 to totalIntervals-1, ignoring
	 * seconds. It is the minute of the day over 1440, times the slot count, floored: 24 slots at
	 * 13:30 give floor(810/1440*24) = floor(13.5) = 13.
	 */
	private static long generateInterval(long totalIntervals, Calendar cal){
		return (int) Math.floor(((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE))/(24.0 * 60)) * totalIntervals);
	}
	
	private static void putOneInMap(boolean appendName, Map<String, Double> map, HistoricalEvent historicalEvent, Calendar date) {
		map.put(generateKey(date, appendName, historicalEvent.getPlaceId()),one);
	}
	
	/**
	 * Year, month and day of month are appended with no separator, then '_' and the day of week,
	 * which Calendar numbers 1 for Sunday to 7 for Saturday. Calendar months start at 0.
	 */
	private static void appendDateString(Calendar calendar, StringBuilder builder) {
		builder.append(calendar.get(Calendar.YEAR)).append(calendar.get(Calendar.MONTH)).append(calendar.get(Calendar.DAY_OF_MONTH)).append('_').append(calendar.get(Calendar.DAY_OF_WEEK));
	}

//	#########################
//	#evaluation functions.  #
//	#########################

	/**
	 * 
	 * @param useLatLng
	 *            indicates if the keys of the returned map will be concatenated
	 *            with the place id
	 */
	@Deprecated
	static Map<String, Double> getDayOfWeekIntervals(
			List<HistoricalEvent> historicalUsage, long totalIntervalsPerDay, String mode,
			boolean useLatLng) {
		// Replaces the shared dmyIntervalMap as a side effect; getTotalIntervalCount later reads
		// it.
		dmyIntervalMap = AppPredictUtils.getDayMonthYearIntervals(
				historicalUsage, totalIntervalsPerDay, mode, useLatLng);
		Map<String, Double> result = Maps.newHashMap();

		for (Entry<String, Double> entry : dmyIntervalMap.entrySet()) {
			String s = entry.getKey();
			// Without a place id, keys look like date_dow_slot and are folded to dow_slot; with
			// one, place_date_dow_slot becomes place_dow_slot. Keys with any other number of
			// parts, such as those whose place id holds an underscore, are dropped.
			String[] parts = s.split("_");

			if (useLatLng) {
				if (parts.length == 4) {
					putIntoDayIntervalMap(result, entry, parts[0] + "_"
							+ parts[2] + "_" + parts[3]);
				}
			} else {
				if (parts.length == 3) {
					putIntoDayIntervalMap(result, entry, parts[1] + "_"
							+ parts[2]);
				}
			}
		}

		return result;
	}

	/**
	 * Sums the values of all dates that fold onto the same key.
	 */
	private static void putIntoDayIntervalMap(Map<String, Double> result,
			Entry<String, Double> entry, String key) {
		Double value = result.get(key);
		if (value != null) {
			result.put(key, value + entry.getValue());
		} else {
			result.put(key, entry.getValue());
		}
	}

	/**
	 * 
	 * @param mode
	 *            if "duration", this method returns a map of durations, in
	 *            milliseconds, corresponding to the duration of usage for the
	 *            particular interval.
	 * @param useLatLng
	 *            indicates if the keys of the returned map will be concatenated
	 *            with the place id
	 */
	static Map<String, Double> getDayMonthYearIntervals(
			List<HistoricalEvent> usageHistory, long intervalCountPerDay,
			String mode, boolean useLatLng) {
		HashMap<String, Double> intervals = Maps.newHashMap();

		// Slot of the current moment. Events starting in it are skipped, and a walk that reaches
		// it stops early.
		Calendar now = Calendar.getInstance();
		String nowInterval = generateKeyWithInterval(now,
				generateInterval(intervalCountPerDay, now));

		for (HistoricalEvent e : usageHistory) {
			Calendar startDate = (Calendar) e.getStartDate().clone();
			Calendar endDate = (Calendar) e.getEndDate().clone();

			long startInterval = generateInterval(intervalCountPerDay,
					startDate);
			long endInterval = generateInterval(intervalCountPerDay, endDate);

			String startKey = generateKeyWithInterval(startDate, startInterval);
			String endKey = generateKeyWithInterval(endDate, endInterval);

			if (startKey.equals(nowInterval)) {
				// events starting in the current interval are skipped
				continue;
			}

			if (useLatLng) {
				startKey = e.getPlaceId() + "_" + startKey;
				endKey = e.getPlaceId() + "_" + endKey;
			}
			// Splits the event across every slot it touches. Example with 24 slots and an event
			// from 10:15 to 12:30: slot 10 gets 11*3,600,000 - 36,900,000 = 2,700,000 ms, and slot
			// 11 gets 3,600,000. The start then reaches slot 12, the end key, and the loop stops.
			while (!startKey.equalsIgnoreCase(endKey)) {
				long milliInterval = milliPerInterval(intervalCountPerDay);
				long millisToNextInterval = ((startInterval + 1) * milliInterval)
						- ((startDate.get(Calendar.HOUR_OF_DAY) * 60 * 60)
								+ (startDate.get(Calendar.MINUTE) * 60)
								+ startDate.get(Calendar.SECOND)) * 1000
						- startDate.get(Calendar.MILLISECOND);

				updateIntervalMap(mode, intervals, startKey,
						millisToNextInterval);

				startDate.setTimeInMillis(startDate.getTimeInMillis()
						+ millisToNextInterval);
				startInterval = generateInterval(intervalCountPerDay,
						startDate);
				startKey = generateKeyWithInterval(startDate, startInterval);
				if (startKey.equals(nowInterval)) {
					break;
				}
				if (useLatLng) {
					startKey = e.getPlaceId() + "_" + startKey;
				}
			}
			// Credits the remainder, from the slot boundary last reached to the event end,
			// narrowed to int; in the example above, slot 12 gets 1,800,000 ms.
			updateIntervalMap(mode, intervals, startKey,
					(int) (endDate.getTimeInMillis() - startDate
							.getTimeInMillis()));
		}

		return intervals;
	}

	private static void updateIntervalMap(String mode,
			HashMap<String, Double> intervals, String startKey,
			long millisToNextInterval) {
		// 'single' sets the key to 1 however often it is hit, 'duration' adds the milliseconds,
		// and any other mode leaves the map unchanged.
		if (mode.equalsIgnoreCase("single")) {
			intervals.put(startKey, Double.valueOf(1));
		} else if (mode.equalsIgnoreCase("duration")) {
			Double currentValue = intervals.get(startKey);
			if (currentValue == null) {
				intervals.put(startKey, (double) millisToNextInterval);
			} else {
				intervals.put(startKey, currentValue + millisToNextInterval);
			}
		}
	}

	@Deprecated
	static Map<String, Double> buildWeekdayWeekendMap(Map<String, Double> ans,
			boolean includeLatLng) {
		// Expects keys from getDayOfWeekIntervals (dow_slot, or place_dow_slot when includeLatLng
		// is set). All days of the same kind are summed into weekday_slot or weekend_slot.
		Map<String, Double> weekdayWeekendMap = Maps.newHashMap();
		for (Entry<String, Double> e : ans.entrySet()) {
			String key = e.getKey();

			String[] splits = key.split("_");
			String newKey = getCombinedInterval(includeLatLng, splits);

			Double value = weekdayWeekendMap.get(newKey);
			if (value != null) {
				value = value + e.getValue();
			} else {
				value = e.getValue();
			}
			weekdayWeekendMap.put(newKey, value);
		}
		return weekdayWeekendMap;
	}

	private static String getCombinedInterval(boolean includeLatLng,
			String[] splits) {
		if (includeLatLng) {
			// Calendar numbers Monday to Friday 2 to 6, so this range is the weekday set.
			if (Double.parseDouble(splits[1]) >= 2
					&& Double.parseDouble(splits[1]) <= 6) {
				return splits[0] + "_weekday_" + splits[2];
			} else {
				// saturday or sunday
				return splits[0] + "_weekend_" + splits[2];
			}
		} else {

			if (Double.parseDouble(splits[0]) >= 2
					&& Double.parseDouble(splits[0]) <= 6) {
				return ("weekday_" + splits[1]);
			} else {
				return ("weekend_" + splits[1]);
			}
		}
	}

	/**
	 * 
	 * @param start
	 *            is the actual current date
	 * @param refDay
	 *            is the reference date
	 * @param matchType
	 *            2 for weekday/weekend time period, 7 for day of week
	 * @param mode
	 *            if "duration", this method returns a count that reflects the
	 *            number of milliseconds covered by the matching intervals.
	 * @param placeId
	 *            if not empty, prefixes the keys looked up in the interval map
	 */
	static long getTotalIntervalCount(Calendar start, Calendar end,
			Calendar refDay, long totalIntervalPerDay, int matchType,
			String mode, String placeId) {
		// start is advanced in place by the day loops below, so the caller's Calendar ends up at
		// or past end.
		long startInterval = generateInterval(totalIntervalPerDay, start);
		long refDayInterval= generateInterval(totalIntervalPerDay, refDay);
		long endInterval = generateInterval(totalIntervalPerDay, end);

		long intervalCount = 0;

		// Counts the days from start to end that fall on refDay's day of week; the do-while visits
		// start once even when it is already after end. Each counted day adds the dmyIntervalMap
		// value for refDay's slot on that date, or zero.
		if (matchType == Calendar.DAY_OF_WEEK) {
			dowMatches.clear();
			intervalCount = 0;
			int refDayOfWeek = refDay.get(Calendar.DAY_OF_WEEK);
			do {
				if (start.get(Calendar.DAY_OF_WEEK) == refDayOfWeek) {
					intervalCount++;
					addToDowMatches(placeId, refDayInterval, start);
				}
				start.add(Calendar.DAY_OF_MONTH, 1);
			} while (start.getTimeInMillis() <= end.getTimeInMillis());
			// After the loop, start lies past end, so this extra count fires only when start's
			// date key equals end's.
			if (endInterval > startInterval
					&& end.get(Calendar.DAY_OF_WEEK) == refDayOfWeek
					&& generateKeyFromDate(start).equals(generateKeyFromDate(end))) {
				intervalCount++;
				addToDowMatches(placeId, refDayInterval, start);
			}

			// Reversed so that the latest day comes first.
			Collections.reverse(dowMatches);
		} else if (matchType == 2) {
			timePeriodMatches.clear();
			// Counts the days of the same weekday-or-weekend kind as refDay from start up to end,
			// excluding end.
			if (weekday(refDay)) {
				int dayCount = 0;
				while (start.getTimeInMillis() < end.getTimeInMillis()) {
					if (weekday(start)){
						if(addToTimePeriodMatchesIfAppropriate(placeId, startInterval, refDayInterval, start, dayCount)){
							intervalCount++;
						}
					}
					dayCount++;
					start.add(Calendar.DAY_OF_MONTH, 1);
				}
				// end's own day is counted when its slot is past refDay's and its kind matches.
				// The lookup uses start, which the loop has moved to or past end.
				if (endInterval > refDayInterval && weekday(end)) {
					intervalCount++;
					addToTimePeriodMatches(placeId, refDayInterval, start);
				}
			} else {
				int dayCount = 0;
				while (start.getTimeInMillis() < end.getTimeInMillis()) {
					if (!weekday(start)){
						if(addToTimePeriodMatchesIfAppropriate(placeId, startInterval, refDayInterval, start, dayCount)){
							intervalCount++;
						}
					}
					dayCount++;
					start.add(Calendar.DAY_OF_MONTH, 1);
				}
				if (endInterval > refDayInterval && !weekday(end)) {
					intervalCount++;
					addToTimePeriodMatches(placeId, refDayInterval, start);
				}
			}
			Collections.reverse(timePeriodMatches);
		}

		// With 24 slots, a count of 3 becomes 3 * 3,600,000 = 10,800,000 ms in 'duration' mode.
		// 'single' keeps the count, and any other mode yields -1.
		if (!mode.equalsIgnoreCase("single")) {
			if (mode.equalsIgnoreCase("duration")) {
				// return duration in millis
				intervalCount *= milliPerInterval(totalIntervalPerDay);
			} else {
				intervalCount = -1;
			}
		}

		return intervalCount;
	}


	/**
	 * The division is done first in integers: 24 slots give 60 minutes, or 3,600,000 ms. A slot
	 * count that does not divide 1440, such as 7, truncates to 205 minutes, and zero throws
	 * ArithmeticException.
	 */
	private static long milliPerInterval(long totalIntervalPerDay) {
		return 1440/totalIntervalPerDay*60*1000;
	}

	private static void addToDowMatches(String include, long startInterval,
			Calendar current) {
		// The include argument is a place id; when non-empty it prefixes the key, matching
		// dmyIntervalMap built with useLatLng.
		String key = generateKeyWithInterval(current, startInterval, include);
		Double value = dmyIntervalMap.get(key);
		if (value != null) {
			dowMatches.add(value);
		} else {
			dowMatches.add(zero);
		}
	}
	
	private static boolean addToTimePeriodMatchesIfAppropriate(String include, long startInterval, long refDayInterval, Calendar current, int dayCount) {
		// Skips the first day when start is already in a later slot than refDay's, since that
		// day's reference slot lies before the range.
		if (dayCount == 0 && startInterval > refDayInterval) {
			return false;
		}
		addToTimePeriodMatches(include, refDayInterval, current);
		return true;
	}

	private static void addToTimePeriodMatches(String include, long refDayInterval,
			Calendar startCal) {
		String key = generateKeyWithInterval(startCal, refDayInterval, include);
		Double value = dmyIntervalMap.get(key);
		if (value != null) {
			timePeriodMatches.add(value);
		} else {
			timePeriodMatches.add(zero);
		}
	}

	/**
	 * True for Monday through Friday.
	 */
	protected static boolean weekday(Calendar c) {
		return !(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c
				.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
	}

}
