/*
 * Predicts whether an app will be used in an upcoming time window from a history of usage events.
 * It blends how often the app was used in the same time slot on matching weekday-or-weekend days
 * with how often it was used on the same day of the week. Callers load history with setEvents, and
 * optionally setVerificationEvents, then call useAppInNext. That method fills static match lists
 * in AppPredictUtils through its build calls and reads them straight after each one, so each build
 * and its reads must stay together and in that order. A decision threshold, either fixed from
 * properties or derived from a general usage probability by a cubic curve, turns the blended
 * probability into a yes/no AppResult, and calculateConfidence scores how far a result sits from
 * that threshold.
 */
package com.solmero.consia.algs.predict.app;

import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.result.AppResult;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppPredict {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Weights for the weekday/weekend part and the day-of-week part of the blended probability;
	 * with both at the default 0.5 the result is the plain average of the two parts.
	 */
	private double appTimePeriodWeight;
	private final double appDowWeight;

	/**
	 * Usage history; its last element is treated as the most recent, since its end time gives the
	 * time since last use.
	 */
	private List<HistoricalEvent> mEvents = new ArrayList<HistoricalEvent>();

	/**
	 * Counts keyed by day of week and interval, optionally prefixed by a place id, as looked up in
	 * useAppProbability; built only when setEvents runs outside batch mode, and null until then.
	 */
	private Map<String, Double> dayMap = null;
	/**
	 * Counts keyed by weekday or weekend and interval, optionally place-prefixed, derived from
	 * dayMap.
	 */
	private Map<String, Double> timePeriodMap = null;
	/**
	 * Day/month/year keyed counts for verifyUseApp; whether it is null also picks the verify
	 * calendar in both prediction paths.
	 */
	private Map<String, Double> verificationDmyMap = null;
	private List<HistoricalEvent> verificationEvents = null;

	/**
	 * Threshold used for the last decision; useAppInNext sets it anew on every call.
	 */
	private double decisionThreshold = 0;
	/**
	 * General probability last passed in or computed; it feeds the automatic threshold and the
	 * recent-use window.
	 */
	private double generalProbabilityProperty = 0.0;

	/**
	 * Milliseconds between the query time and the last use; zero or less means there is no usable
	 * value.
	 */
	private long millisSinceLastUse = 0;
	/**
	 * Length in minutes of the window after the last use in which a prediction is lifted above the
	 * threshold.
	 */
	private double numMinsAfterEvent = 0;

	/**
	 * Minutes of widening added to both ends of a query window.
	 */
	private final int fuzzyMins;
	private final boolean trendWeighting;
	private final double expAlpha;
	private final boolean useTimeSinceLastApp;
	private final int verboseLevel;
	private final long numIntervalsProperty;
	private final String timeType;
	private final double exp_alpha;
	private final boolean useAutomaticThreshold;
	private final double probabilityThresholdProperty;

	/**
	 * Reads all tuning values once; a numeric property that does not parse throws
	 * NumberFormatException, while boolean properties read as false unless they say true, ignoring
	 * case.
	 */
	public AppPredict(PropertyManager propertyManager) {
		
		appDowWeight = Double.valueOf(propertyManager.getStringProperty("PREDICT_APP_DOW_WEIGHT", "0.5"));
		appTimePeriodWeight = Double.valueOf(propertyManager.getStringProperty("PREDICT_APP_TIME_PERIOD_WEIGHT", "0.5"));
		fuzzyMins = Integer.valueOf(propertyManager.getStringProperty("PREDICT_DYNAMIC_FUZZY_MINS", "5"));
		trendWeighting = Boolean.valueOf(propertyManager.getStringProperty("PREDICT_USE_TREND_WEIGHTING", "false"));
		expAlpha = Double.valueOf(propertyManager.getStringProperty("PREDICT_TREND_WEIGHTING", "0.2"));
		useTimeSinceLastApp = Boolean.valueOf(propertyManager.getStringProperty("PREDICT_USE_TIME_SINCE_LAST_APP", "true"));
		verboseLevel = Integer.valueOf(propertyManager.getStringProperty("PREDICT_VERBOSE_LEVEL", "0"));
		numIntervalsProperty = propertyManager.getLongProperty("PREDICT_NUM_DAILY_INTERVALS", 48);
		timeType = propertyManager.getStringProperty("PREDICT_TIME_TYPE", "single");
		exp_alpha = Double.valueOf(propertyManager.getStringProperty("PREDICT_TREND_WEIGHTING", "0.2"));
		useAutomaticThreshold = Boolean.valueOf(propertyManager.getStringProperty("PREDICT_AUTOMATIC_APP_THRESHOLD", "false"));
		probabilityThresholdProperty = Double.valueOf(propertyManager.getStringProperty("PREDICT_APP_PROBABILITY_THRESHOLD", "0"));

	}

	/**
	 * Replaces the history and resets the time since last use from the last event's end time; an
	 * empty list keeps the previous value. Outside batch mode it also rebuilds dayMap and then
	 * timePeriodMap from it, which useAppProbability looks up.
	 */
	public void setEvents(List<HistoricalEvent> events, boolean automatic, boolean useBatch) {

		mEvents = events;
		if (events.size() > 0) {
			millisSinceLastUse = System.currentTimeMillis() - events.get(events.size() - 1).getEndTimeAndDateMillis();
		}
		if (!useBatch) {
			dayMap = AppPredictUtils.getDayOfWeekIntervals(events, numIntervalsProperty, timeType, automatic);
            timePeriodMap = AppPredictUtils.buildWeekdayWeekendMap(dayMap, automatic);
		}

	}

	/**
	 * Stores the events in both modes; batch mode skips interval counting and installs an empty
	 * map, so verifyUseApp then finds nothing, while the non-null map still switches the verify
	 * calendar to the query start.
	 */
	public void setVerificationEvents(List<HistoricalEvent> events, boolean automatic, boolean useBatch) {

		if (!useBatch) {
			verificationEvents = events;

			// calculate dayMonthYear intervals
            verificationDmyMap = AppPredictUtils.getDayMonthYearIntervals(events, numIntervalsProperty, timeType, automatic);
		} else {
			verificationEvents = events;
			verificationDmyMap = new HashMap<String, Double>();
		}

	}

	/**
	 * Returns true when any verification event overlaps the window, an event ending exactly at the
	 * window start counting as overlap; an empty place matches any event, otherwise the place must
	 * equal the event's place id. setVerificationEvents must run first, as iterating a null list
	 * throws NullPointerException.
	 */
	public boolean verifyDynamciEvent(long startMillis, long endMillis, String place) {
		for (HistoricalEvent e : verificationEvents) {
			long evtStartTimeAndDateMillis = e.getStartTimeAndDateMillis();
			long evtEndTimeAndDateMillis = e.getEndTimeAndDateMillis();
			if (evtStartTimeAndDateMillis <= endMillis && evtEndTimeAndDateMillis >= startMillis) {
				if (place.equals("")) {
					return true;
				}
				if (place.equals(e.getPlaceId())) {
					return true;
				}
			}
		}
		return false;
	}

	public double getDecisionThreshold() {
		return this.decisionThreshold;
	}

	public double getGeneralProbability() {
		return this.generalProbabilityProperty;
	}

	public double getRsd() {
		return this.rsd;
	}

	/**
	 * Wraps useAppProbability in an AppResult. The threshold is read after that call, so in
	 * automatic mode it uses the value that call may have just computed; the result is true only
	 * when the probability is strictly greater.
	 */
	@Deprecated
	public AppResult useApp(long startMillis, String place, long currentMillis) {

		AppResult result = new AppResult();

		if (mEvents == null || mEvents.size() == 0) {
			result.setProbability(0);
			result.setResult(false);
		}

		double prob = useAppProbability(startMillis, place, currentMillis);
		result.setProbability(prob);

		double threshold = useAutomaticThreshold == true? decisionThreshold: probabilityThresholdProperty;

		if (prob > threshold) {
			result.setResult(true);
		} else {
			result.setResult(false);
		}

		return result;

	}

	/**
	 * Builds a fuzzed query window from startMillis, gathers past matches for it, blends the two
	 * averages, applies the recent-use lift and compares with the threshold. endMillis anchors the
	 * past dates matched against, and overallProbability is stored as the general probability
	 * before anything reads it.
	 */
	public AppResult useAppInNext(long normalLength, long startMillis, String place, long endMillis, long lastUseTime, double overallProbability) {

		AppResult result = new AppResult();

		if (mEvents == null || mEvents.size() == 0) {
			result.setProbability(0);
			result.setResult(false);
		}

		this.generalProbabilityProperty = overallProbability;

		// Copies the verbosity into the static helper, so it holds for all its later calls too.
		AppPredictUtils.verboseLevel = verboseLevel;

		// Fuzz in milliseconds; 5 minutes gives 300000.
		int fuzzy = this.fuzzyMins * 60 * 1000;

		// Windows are 30 minutes, or 60 when the usual length is over 30 minutes; with 5 fuzzy
		// minutes and a usual length of 45 minutes the window runs from 5 minutes before start to
		// 65 minutes after it.
		long defaultLength = 30 * 60 * 1000;

		// find interval length
		long intervalLength = normalLength > defaultLength ? defaultLength * 2 : defaultLength;

		// create start time interval calendar
		Calendar startTimeCal = new GregorianCalendar();
		startTimeCal.setTimeInMillis(startMillis);

		// create end time interval calendar
		Calendar endTimeCal = new GregorianCalendar();
		// The end includes the fuzz, so the same-day test below sees the widened end.
		endTimeCal.setTimeInMillis(startMillis + intervalLength + fuzzy);

		if (verboseLevel > 0) {
			logger.d("query time: %s", getCalendarString(startTimeCal));
			long queryMillis = startTimeCal.getTimeInMillis() + DateUtil.offsetFromUTC(startTimeCal);
			logger.d("query time millis: %s", queryMillis);
			logger.d("last use time: %s", lastUseTime);
		}
		
		// calculate millis since LastApp event
		long currentMillis = startTimeCal.getTimeInMillis() + DateUtil.offsetFromUTC(startTimeCal);
		// Query and last use are compared after adding DateUtil.offsetFromUTC to the start time; a
		// gap that is not positive, or a lastUseTime of zero or less, falls back to the end of the
		// last event in mEvents.
		millisSinceLastUse = currentMillis - lastUseTime;		
		if (millisSinceLastUse <= 0 || lastUseTime <= 0) {			
			if (mEvents != null && mEvents.size() > 0) {				
				millisSinceLastUse = (startTimeCal.getTimeInMillis() + DateUtil.offsetFromUTC(startTimeCal)) - mEvents.get(mEvents.size() - 1).getEndTimeAndDateMillis();
			}
		}

		// create start date calendar
		Calendar startDateCal = new GregorianCalendar();
		// Pulling the start back by the fuzz widens both ends of the window.
		startDateCal.setTimeInMillis(startMillis - fuzzy);

		// Create new dynamic Day/Month/Year maps
		boolean usePlace = place.equals("") ? false : true;
		// An empty place turns off place matching in the dynamic maps built from the full history
		// for this window.
		AppPredictUtils.buildDynamicDayMonthYearIntervals(mEvents, usePlace, startDateCal, endTimeCal);

		// create anchor calendar for match-to dates
		Calendar anchorCal = new GregorianCalendar();
		// endMillis anchors the past dates the window is matched against.
		anchorCal.setTimeInMillis(endMillis);

		// create verify calendar for limiting today
		Calendar verifyCal;
		// Without verification data matching is limited by the current time; with it, by the start
		// of the widened window.
		if (verificationDmyMap == null) {
			// this is set at the time of prediction
			verifyCal = Calendar.getInstance();
		} else {
			// verify from the start of the query window
			verifyCal = (Calendar) startDateCal.clone();
		}

		// Both parts stay 0 when no matches are found.
		double timePeriodProbability = 0.0;
		double weekProbability = 0.0;

		// if in the same day
		if (startDateCal.get(Calendar.DAY_OF_WEEK) == endTimeCal.get(Calendar.DAY_OF_WEEK)) {

			// build sub dynamic maps
			// match startDate with previous dates after anchor date
			AppPredictUtils.buildDynamicUsageHistory(anchorCal, verifyCal, startDateCal, endTimeCal, place);

			// Reads the static match lists straight after the build call for this window, before
			// any other build runs.
			if (AppPredictUtils.dynamicTimePeriodMatches.size() > 0) {
				if (!trendWeighting) {
					timePeriodProbability = calculateMean(AppPredictUtils.dynamicTimePeriodMatches);
				} else {
					// Trend weighting favours recent matches, the last element of the list
					// counting most.
					int matchType;
					if (AppPredictUtils.weekday(startDateCal)) matchType = 5; else matchType = 2;
					timePeriodProbability = calculateExpWeigtedAverage(expAlpha, AppPredictUtils.dynamicTimePeriodMatches, matchType);
				}
				if (verboseLevel > 0) {
					logger.d("Weekday/Weekend Matches: ");
					logger.d("%s=%d", listToString(AppPredictUtils.dynamicTimePeriodMatches), timePeriodProbability);
				}
			}
			if (AppPredictUtils.dynamicDowMatches.size() > 0) {
				if (!trendWeighting) {
					weekProbability = calculateMean(AppPredictUtils.dynamicDowMatches);
				} else {
					weekProbability = calculateExpWeigtedAverage(expAlpha, AppPredictUtils.dynamicDowMatches, 1);
				}
				if (verboseLevel > 0) {
					logger.d("DOW Matches: ");
					logger.d("%s=%d", listToString(AppPredictUtils.dynamicDowMatches), weekProbability);
				}
			}
		}
		// else if crossing over to the next day
		else {

			// A window that crosses midnight is scored as two halves, then the halves are averaged
			// equally whatever their lengths: 0.6 before midnight and 0.2 after give 0.4.
			double timePeriodProbability1= 0.0;
			double weekProbability1= 0.0;
			double timePeriodProbability2 = 0.0;
			double weekProbability2 = 0.0;

			// create a time for the last second of the start day
			Calendar last = (Calendar) startDateCal.clone();
			// Ends the first half at 23:59:59 of the start day so it stays within one day.
			last.set(Calendar.HOUR_OF_DAY, 23);
			last.set(Calendar.MINUTE, 59);
			last.set(Calendar.SECOND, 59);

			AppPredictUtils.buildDynamicUsageHistory(anchorCal, verifyCal, startDateCal, last, place);

			if (AppPredictUtils.dynamicTimePeriodMatches.size() > 0) {
				if (!trendWeighting) {
					timePeriodProbability1 = calculateMean(AppPredictUtils.dynamicTimePeriodMatches);
				} else {
					int matchType;
					if (AppPredictUtils.weekday(startDateCal)) matchType = 5; else matchType = 2;
					timePeriodProbability1 = calculateExpWeigtedAverage(expAlpha, AppPredictUtils.dynamicTimePeriodMatches, matchType);
				}
				if (verboseLevel > 0) {
					logger.d("Weekday/Weekend Matches (1): ");
					logger.d("%s=%d", listToString(AppPredictUtils.dynamicTimePeriodMatches), timePeriodProbability1);
				}
			}
			if (AppPredictUtils.dynamicDowMatches.size() > 0) {
				if (!trendWeighting) {
					weekProbability1 = calculateMean(AppPredictUtils.dynamicDowMatches);
				} else {
					weekProbability1 = calculateExpWeigtedAverage(expAlpha, AppPredictUtils.dynamicDowMatches, 1);
				}
				if (verboseLevel > 0) {
					logger.d("DOW Matches (1): ");
					logger.d("%s=%d", listToString(AppPredictUtils.dynamicDowMatches), weekProbability1);
				}
			}
			
			// Processing the next day
			
			// create a time for the first second of the end day
			Calendar first = (Calendar) endTimeCal.clone();
			// Starts the second half at 00:00:01 of the end day.
			first.set(Calendar.HOUR_OF_DAY, 0);
			first.set(Calendar.MINUTE, 0);
			first.set(Calendar.SECOND, 1);

			AppPredictUtils.buildDynamicUsageHistory(anchorCal, verifyCal, first, endTimeCal, place);

			if (AppPredictUtils.dynamicTimePeriodMatches.size() > 0) {
				if (!trendWeighting) {
					timePeriodProbability2 = calculateMean(AppPredictUtils.dynamicTimePeriodMatches);
				} else {
					int matchType;
					if (AppPredictUtils.weekday(startDateCal)) matchType = 5; else matchType = 2;
					timePeriodProbability2 = calculateExpWeigtedAverage(expAlpha, AppPredictUtils.dynamicTimePeriodMatches, matchType);
				}
				if (verboseLevel > 0) {
					logger.d("Weekday/Weekend Matches (2): ");
					logger.d("%s=%d", listToString(AppPredictUtils.dynamicTimePeriodMatches), timePeriodProbability2);
				}
			}
			if (AppPredictUtils.dynamicDowMatches.size() > 0) {
				if (!trendWeighting) {
					weekProbability2 = calculateMean(AppPredictUtils.dynamicDowMatches);
				} else {
					weekProbability2 = calculateExpWeigtedAverage(expAlpha, AppPredictUtils.dynamicDowMatches, 1);
				}
				if (verboseLevel > 0) {
					logger.d("DOW Matches (2): ");
					logger.d("%s=%d", listToString(AppPredictUtils.dynamicDowMatches), weekProbability2);
				}
			}
			
			// set probabilities as average of two days
			weekProbability = (weekProbability2 + weekProbability1) / 2;
			timePeriodProbability = (timePeriodProbability2 + timePeriodProbability1) / 2;
		}

		// A fresh threshold is set on every call, from the cubic curve on the general probability
		// or from the fixed property.
		if (useAutomaticThreshold) {
			decisionThreshold = calculateThreshold(generalProbabilityProperty);
		} else {
			decisionThreshold = probabilityThresholdProperty;
		}

		// check dow matches, and if none, then set 100% time of day
		double timePeriodWeight = appTimePeriodWeight;
		// After a midnight split the size check sees only the second half's day-of-week list. With
		// no day-of-week evidence the weekday/weekend part gets full weight, so 0.4 stays 0.4
		// instead of dropping to 0.2.
		if (weekProbability == 0 && AppPredictUtils.dynamicDowMatches.size() == 0) {
			timePeriodWeight = 1.0;
		}

		// With both weights at 0.5, a weekday/weekend average of 0.4 and a day-of-week average of
		// 0.2 give 0.3.
		double prob = (timePeriodProbability * timePeriodWeight) + (weekProbability * appDowWeight);

		// If application has been used recently, gear probability to predict usage over next time period
		if (useTimeSinceLastApp) {

			// minutes after the last use within which usage is still predicted
			numMinsAfterEvent =  (-90)*(generalProbabilityProperty) + 90;
			// The window shrinks linearly from 90 minutes at general probability 0 to none at 1;
			// 0.2 gives 72 minutes, and values above 1 would go negative and are clamped to 0.
			if (numMinsAfterEvent < 0)
				numMinsAfterEvent = 0;			

			if (verboseLevel > 0) {
				logger.d("Time since last use: " + String.format("%d min, %d sec",
						TimeUnit.MILLISECONDS.toMinutes(millisSinceLastUse),
						TimeUnit.MILLISECONDS.toSeconds(millisSinceLastUse)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisSinceLastUse))));
				logger.d("num minutes to predict: %d", numMinsAfterEvent);
			}			
			
			// This safely checks that there is a valid millisSinceLastUse
			if (millisSinceLastUse > 0) {

				// if the last use occurred within time to predict
				if (numMinsAfterEvent >= (double) millisSinceLastUse / 60000) {
					// With a use 40 minutes ago and a 72 minute window, a probability at or below
					// the threshold is lifted just past it so the result comes out true; higher
					// probabilities are kept.
					if (prob <= decisionThreshold) {
						// no need to have a probability of 1, will suffice to
						// just exceed the decision threshold
						prob = decisionThreshold + 0.000001;
					}
				}
			}
		}

		if (verboseLevel > 0) {
			logger.d("Probability: %d", prob);
			logger.d("Threshold: %d", decisionThreshold);
		}

		result.setProbability(prob);
		// Strictly greater: a probability equal to the threshold gives false.
		if (prob > decisionThreshold) {

			result.setResult(true);
		} else {
			result.setResult(false);
		}

		return result;

	}

	/**
	 * Averages, over each day from startTimeAndDate up to but not including the date of
	 * endTimeAndDate, the share of a day's intervals with recorded use. A normalLength up to 30
	 * minutes in milliseconds uses 36 intervals, anything longer 24. Counts totalling 9 over 36
	 * intervals give 0.25 for that day. Days are then averaged plainly or with trend weighting; no
	 * days gives NaN, returned as 0.
	 */
	public double calculateGeneralProbability(List<HistoricalEvent> events, Calendar startTimeAndDate, Calendar endTimeAndDate, long normalLength) {

		if (verboseLevel > 0) logger.d("AppPredict::calculateGeneralProbability");

		// find interval count
		int intervalCount = normalLength <= 30 * 60 * 1000 ? 36 : 24;

		Map<String, Double> verificationMap = AppPredictUtils.getDayMonthYearIntervals(events, intervalCount, "single", false);
		List<Double> probability = new ArrayList<Double>();

		// loop through all the days need checking
		Calendar currentDayCal = (Calendar) startTimeAndDate.clone();
		while (currentDayCal.before(endTimeAndDate)) {
			String todayString = "" + currentDayCal.get(Calendar.YEAR) + currentDayCal.get(Calendar.MONTH) + currentDayCal.get(Calendar.DAY_OF_MONTH);
			String lastDayString = "" + endTimeAndDate.get(Calendar.YEAR) + endTimeAndDate.get(Calendar.MONTH) + endTimeAndDate.get(Calendar.DAY_OF_MONTH);
			// Days are compared as year, zero-based month and day-of-month strings so the end
			// date's own day is skipped.
			if (!todayString.equals(lastDayString)) {
				double histCount = 0;
				for (int n = 1; n <= intervalCount; n++) {
					String startAlias = AppPredictUtils.generateKeyWithInterval(currentDayCal, n);
					Double startHistCount = verificationMap.get(startAlias);
					if (startHistCount != null) {
						// intValue drops any fraction of a stored count.
						histCount += startHistCount.intValue();
					}
				}
				probability.add(histCount / intervalCount);

			}
			currentDayCal.add(Calendar.DAY_OF_MONTH, 1);
		}

		double generalProbability;

		// calculate mean (using trend-weightings, where appropriate)
		if (trendWeighting) {
			generalProbability = calculateExpWeigtedAverage(expAlpha, probability, 1);
		} else {
			generalProbability = calculateMean(probability);
		}
		if (Double.isNaN(generalProbability)) {
			generalProbability = 0;
		}

		if (verboseLevel > 0) logger.d("AppPredict: General Probability: %d", generalProbability);

		return generalProbability;

	}

	/**
	 * Maps a general probability x to -0.6402x³ + 1.0288x² + 0.0491x + 0.001, floored at 0.001: 0
	 * gives 0.001, 0.5 about 0.203, 1 about 0.439. The result is stored only in automatic mode,
	 * and the stored field is what is returned, so otherwise the current decisionThreshold comes
	 * back unchanged.
	 */
	private double calculateThreshold(double overallProbability) {

		// decision threshold calculated using cubic formula
		double x = overallProbability;
		double threshold = (-0.6402 * Math.pow(x, 3)) + (1.0288 * Math.pow(x, 2)) + (0.0491 * x) + 0.0010;
		if (threshold <= 0) {
			threshold = 0.001;
		}

		if (useAutomaticThreshold) {
			this.decisionThreshold = threshold;
		}

		return this.decisionThreshold;
	}

	/**
	 * Scores how decisively a result lies on its side of the threshold as 0.15·ln(distance / room
	 * on that side) + 0.99, floored at 0.1. Below the threshold the room is the threshold itself,
	 * at or above it 1 minus the threshold. Threshold 0.2 and result 0.6 give 0.4 / 0.8 = 0.5 and
	 * about 0.886; a result of 1 gives 0.99. In automatic mode this also updates
	 * decisionThreshold.
	 */
	public double calculateConfidence (double overallProbability, double resultProbability) {

		// calculate threshold based on known probability
		double threshold = calculateThreshold(overallProbability);

		// calculate absolute distance from threshold
		double delta = Math.abs(threshold - resultProbability);
		// A result exactly on the threshold would take the log of zero; this tiny distance instead
		// drives the score to the 0.1 floor.
		if (delta == 0){
			delta = 0.00000001;
		}

		// above the threshold, measure against the remaining range up to 1
		if (!(resultProbability < threshold)) {
			threshold = 1 - threshold;
		}

		// prevent divide by zero
		if (threshold == 0) {
			threshold = 0.00000001;
		}

		double confidence = 0.15 * Math.log(delta / threshold) + 0.99;

		// keep a minimum confidence
		if (confidence < 0.1){
			// Ratios under about 0.0027 score below 0.1 and are raised to it.
			confidence = 0.1;
		}

		return confidence;

	}

	/**
	 * Divides the counts for the query's interval from dayMap and timePeriodMap by the number of
	 * matching past days, then blends the two ratios with the weights. Any exception, such as a
	 * null dayMap after setEvents ran in batch mode, is logged and the probability reached so far,
	 * usually 0, is returned.
	 */
	@Deprecated
	public double useAppProbability(long startMillis, String placeId, long endMillis) {

		double mutliplier1, mutliplier2;
		long numberHours = 1;
		double prob = 0.0;

		try {

			// create a calendar to hold the initial time
			Calendar timeCal = new GregorianCalendar();

			// if there are events
			if (mEvents.size() > 0) {

				// create anchor calendar for match-to dates
				timeCal.setTimeInMillis(endMillis);

				// create verify calendar for limiting today
				Calendar verifyCal;
				if (verificationDmyMap == null) {
					// this is set at the time of prediction
					verifyCal = Calendar.getInstance();
				} else {
					// will verify past the day of the query, starting one hour after the last event
					verifyCal = new GregorianCalendar();
					// Verification may run up to one hour past the last event's end.
					verifyCal.setTimeInMillis(mEvents.get(mEvents.size() - 1).getEndTimeAndDateMillis() + (1000 * 60 * 60 * numberHours));
				}

				// save calendar for current day
				Calendar startTimeCal = new GregorianCalendar();
				startTimeCal.setTimeInMillis(startMillis);

				// work out which time interval is under study
				long hoursInADay = 24;
				// Interval index from minutes since midnight: 13:45 is 825 minutes, 825 / 1440 ×
				// 48 = 27.5, so interval 27 of 0 to 47.
				int currentInterval = (int) Math.floor((startTimeCal.get(Calendar.HOUR_OF_DAY) * 60 + startTimeCal.get(Calendar.MINUTE)) / (hoursInADay * 60.0)
						* numIntervalsProperty);

				// Calculate regular historical daysMatched
				double historicalMatchedDays = AppPredictUtils.getTotalIntervalCount(timeCal, verifyCal, startTimeCal, numIntervalsProperty, Calendar.DAY_OF_WEEK,
						timeType, placeId);

				// if place is not empty
				String combinedKey;
				// Keys follow dayMap's format: place, day of week and interval joined by
				// underscores, without the place when none is given.
				if (placeId != null && !placeId.equals("")) {
					// depends on whether place is specified
					combinedKey = placeId + "_" + startTimeCal.get(Calendar.DAY_OF_WEEK) + "_" + currentInterval;
				} else {
					combinedKey = startTimeCal.get(Calendar.DAY_OF_WEEK) + "_" + currentInterval;
				}

				Double combinedValue = dayMap.get(combinedKey);
				// Uses per matched day: 3 uses over 6 matching days give 0.5; a missing count or
				// no matched days gives 0.
				if (combinedValue != null && historicalMatchedDays > 0) {
					// calculate the current probability (number of uses/days of interval history)
					mutliplier1 = combinedValue / historicalMatchedDays;
				} else {
					// there have been no uses, just set to zero
					mutliplier1 = 0.0;
				}

				if (combinedValue == null) {
					combinedValue = new Double(0);
				}

				// calculate weekday/weekend part of probability
				double historicalTimePeriodCount = AppPredictUtils.getTotalIntervalCount(timeCal, verifyCal, startTimeCal, numIntervalsProperty, 2,
						timeType, placeId);

				// The weekday or weekend key is chosen from the query start's day.
				if (AppPredictUtils.weekday(startTimeCal)) {
					// if place is not empty
					if (placeId != null && !placeId.equals("")) {
						// depends on whether place is specified
						combinedKey = placeId + "_" + "weekday" + "_" + currentInterval;
						combinedValue = timePeriodMap.get(combinedKey);
					} else {
						combinedKey = "weekday" + "_" + currentInterval;
						combinedValue = timePeriodMap.get("weekday" + "_" + currentInterval);
					}
				} else {
					// if place is not empty
					if (placeId != null && !placeId.equals("")) {
						// depends on whether place is specified
						combinedKey = placeId + "_" + "weekend" + "_" + currentInterval;
						combinedValue = timePeriodMap.get(combinedKey);
					} else {
						combinedKey = "weekend" + "_" + currentInterval;
						combinedValue = timePeriodMap.get("weekend" + "_" + currentInterval);
					}
				}

				if (combinedValue != null && historicalTimePeriodCount > 0) {
					// this will return the correct portion of total intervals
					// calculate the current probability (number of uses/days of interval history)
					mutliplier2 = combinedValue / historicalTimePeriodCount;
				} else {
					// there have been no uses, just set to zero
					mutliplier2 = 0.0;
				}

				if (combinedValue == null) {
					combinedValue = new Double(0);
				}

				prob = (appTimePeriodWeight * mutliplier2) + (appDowWeight * mutliplier1);

				// With trend weighting the ratios are replaced by exponentially weighted averages
				// of the static match lists held by AppPredictUtils.
				if (trendWeighting) {

					double exponential_delta1 = calculateExpWeigtedAverage(exp_alpha, AppPredictUtils.timePeriodMatches, (AppPredictUtils.weekday(timeCal) ? 5 : 2));
					double exponential_delta2 = calculateExpWeigtedAverage(exp_alpha, AppPredictUtils.dowMatches, 1);

					prob = (appTimePeriodWeight * exponential_delta1) + (appDowWeight * exponential_delta2);

				}
				
				// if threshold is required, rather than standard value
				if (useAutomaticThreshold) {
					// Recomputes the general probability from all history between the anchor and
					// the query start, passing the interval length in minutes, 30 at 48 intervals,
					// then derives the threshold from it.
					Calendar currentTime = new GregorianCalendar();
					currentTime.setTimeInMillis(startMillis);
					long minutesInDay = 24 * 60;
					long timePeriodMinutes = minutesInDay / numIntervalsProperty;
					generalProbabilityProperty = calculateGeneralProbability(mEvents, timeCal, currentTime, timePeriodMinutes);
					decisionThreshold = calculateThreshold(generalProbabilityProperty);
					logger.d("overall threshold: %d", decisionThreshold); 
				}

			} else {
				logger.d("no events");
				prob = 0;

			}
		} catch (Exception e) {
			logger.e("Exception in AppPredict.useApp:%s", e.toString(), e);
		}

		return prob;
	}

	/**
	 * Walks the list from its last element back, weighting each by (1 − alpha)^k with k counting
	 * from 0, so the last value weighs 1 and older ones fade. With alpha 0.2 and values [0, 1]:
	 * (1·1 + 0·0.8) / 1.8 ≈ 0.556. An empty list gives 0/0, which is NaN.
	 */
	private double calculateExpWeigtedAverage(double alpha, List<Double> values, int type) {

		int range = values.size() - 1;
		double sum = 0;
		double sumOfWeights = 0;
		int k = 0;
		for (int n = range; n >= 0; n--) {
			double multiplier = Math.pow(1 - alpha, k);
			sum += values.get(n) * multiplier;
			sumOfWeights += multiplier;
			k++;
		}
		return sum / sumOfWeights;
	}

	/**
	 * An empty list gives 0/0, which is NaN.
	 */
	private static double calculateMean(List<Double> numArray) {
		double sum = 0.0;
		for (double a : numArray) {
			sum += a;
		}
		return sum / numArray.size();
	}

	/**
	 * Joins elements for debug output with a space after each one, the last included.
	 */
	@SuppressWarnings("rawtypes")
	private static String listToString(List list) {
		String output = "";
		Iterator i = list.iterator();
		while (i.hasNext()) {
			output += i.next().toString() + " ";
		}
		return output;
	}

	/**
	 * Makes verifyUseApp read hour, minute and date fields in UTC, while the other paths use the
	 * default time zone.
	 */
	private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

	/**
	 * Checks verificationDmyMap for a positive count at the query's date, day of week and
	 * interval. The key joins day of month, zero-based month and year without separators, then day
	 * of week and interval, with an optional place prefix. setVerificationEvents must run first;
	 * after a batch-mode call the map is empty and the answer is false.
	 */
	@Deprecated
	public boolean verifyUseApp(long startMillis, String placeId) {

		Calendar startTimeCal = new GregorianCalendar(utcTimeZone);
		startTimeCal.setTimeInMillis(startMillis);
		long hoursInADay = 24;
		int currentInterval = (int) Math.floor((startTimeCal.get(Calendar.HOUR_OF_DAY) * 60 + startTimeCal.get(Calendar.MINUTE)) / (hoursInADay * 60.0)
				* numIntervalsProperty);

		String combinedKey;

		// if place is not empty
		if (placeId != null && !placeId.equals("")) {
			// get day calendar
			combinedKey = placeId + "_" + startTimeCal.get(Calendar.DAY_OF_MONTH) + (startTimeCal.get(Calendar.MONTH)) + startTimeCal.get(Calendar.YEAR) + "_"
					+ startTimeCal.get(Calendar.DAY_OF_WEEK) + "_" + currentInterval;
		} else {
			combinedKey = "" + startTimeCal.get(Calendar.DAY_OF_MONTH) + (startTimeCal.get(Calendar.MONTH)) + startTimeCal.get(Calendar.YEAR) + "_"
					+ startTimeCal.get(Calendar.DAY_OF_WEEK) + "_" + currentInterval;
		}

		Double combinedValue = verificationDmyMap.get(combinedKey);

		if (combinedValue != null && combinedValue > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Same as useApp; endMillis fills its currentMillis argument, which becomes the anchor in
	 * useAppProbability.
	 */
	@Deprecated
	public AppResult usePhone(long startMillis, String place, long endMillis) {
		return useApp(startMillis, place, endMillis);
	}

	/**
	 * Debug text with the month shifted to start at 1 and no zero padding on hours or minutes.
	 */
	private static String getCalendarString(Calendar cal) {
		return cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE);
	}

	private double rsd;

}
