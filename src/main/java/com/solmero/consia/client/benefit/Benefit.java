package com.solmero.consia.client.benefit;

import android.content.Context;
import android.database.Cursor;

import com.solmero.consia.AppEnums;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Singleton that computes screen-off discharge rates and savings from the Event table and stores
 * them as user properties. Calls share mutable fields: toTime is the oldest bound of the processed
 * interval and fromTime the newest. Both persist from one call to the next until init resets them.
 */
public class Benefit {

	private static final Logger logger = LoggerFactory.getLogger();

	/* Singleton instance */
	private static Benefit instance = new Benefit();

	/* Either the passed in context for the application
	 * or the application context */
	private Context context;
	private ConsiaDatabase database;

	/* Oldest time of the processed interval, defaults to the epoch */
	private Long toTime = new Date(0).getTime();
	/* Newest time of the processed interval, defaults to the current time */
	private Long fromTime = new Date().getTime();
	/**
	 * Set to true only by init when it fetched the database itself. Every getDischargeRate and
	 * getSavings call then releases the database when it finishes. Nothing here sets it back to
	 * false.
	 */
	private boolean releaseDB = false;
	private long numberIdleTimeGaps;
	private long minChargeDrop;
	private long minGap;
	/**
	 * minGap in milliseconds, e.g. 30 minutes gives 1,800,000.
	 */
	private long minGapinMs;
	/**
	 * Running maxima over every gap compared; nothing here resets them, not even init.
	 */
	private Long largestTimeGap = Long.MIN_VALUE;
	private Long largestChargeDrop = Long.MIN_VALUE;


	/**
	 * Stay -1 until getDischargeRate(mode) resolves the event types, so getScreenTimes and
	 * getChargeTimes called earlier filter on eventTypeId = -1.
	 */
	private int screenId = -1;
	private int batteryId = -1;

	private Benefit() {
		// no-op
	}

	/**
	 * The instance exists from class load, but database stays null until init, and the calculation
	 * methods dereference it.
	 */
	public static Benefit getInstance() {
		return instance;
	}

	/**
	 * Initialize the Benefit instance
	 *
	 * @param context application context of an activity or service
	 * @return Benefit object
	 */
	public Benefit init(Context context) {
		return init(context, null);
	}

	/**
	 * Initialize the Benefit instance with both the context and database. If the database is null but context is not
	 * null, creates DB using context.
	 *
	 * @param context application context of an activity or service
	 * @param database connection to the database
	 * @return Benefit object
	 */
	public Benefit init(Context context, ConsiaDatabase database) {
		this.context = context;
		this.database = database;

		// if only the app context was passed but no DB, then go get the db and release it at the end
		if (context != null && database == null) {
			this.database = ConsiaDatabaseFactory.getInstance().getDb();
			ConsiaDatabaseFactory.initDb(this.context);
			releaseDB = true;
		}

		// Resets the interval to epoch..now so that bounds left by an earlier call do not narrow
		// this one. fromTime is fixed at init time, not at calculation time.
		toTime = new Date(0).getTime();
		fromTime = new Date().getTime();
		return instance;
	}

	/**
	 * Determines the active discharge rate by looking at the event table and the event_type table.  Before the discharge rate is determined,
	 * there are two data attributes BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES and BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS that define how many minutes of
	 * idle time gaps are required to make a calculation.  How far back into the event table to look is limited by BATTERY_BENEFIT_MAX_NUM_DAYS
	 * in the active mode and by BATTERY_BENEFIT_MAX_NUM_HOURS in the recalibrate mode.
	 *
	 * @return Result of discharge calculation for current discharge rate.
	 */
	public Result getDischargeRate() {
		// Uses whatever toTime and fromTime remain from the last init or call; setToTime may then
		// move toTime later.
		return getDischargeRate(DischargeMode.BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE);

	}

	/**
	 * Determines the active discharge rate by looking at the event table and the event_type table.  Before the discharge rate is determined,
	 * there are two data attributes BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES and BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS that define how many minutes of
	 * idle time gaps are required to make a calculation.  How far back into the event table to look is limited by BATTERY_BENEFIT_MAX_NUM_DAYS
	 * in the active mode and by BATTERY_BENEFIT_MAX_NUM_HOURS in the recalibrate mode.
	 *
	 * @param toTime earliest time to go back to. The later of this time and the limit of the mode is used.
	 *
	 * @return Result of discharge calculation for current discharge rate.
	 */
	public Result getDischargeRate(Long toTime) {
		this.toTime = toTime;
		return getDischargeRate(DischargeMode.BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE);

	}

	/**
	 * Determines the discharge rate by looking at the event table and the event_type table.  Before the discharge rate is determined,
	 * there are two data attributes BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES and BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS that define how many minutes of
	 * idle time gaps are required to make a calculation.  How far back into the event table to look is limited by BATTERY_BENEFIT_MAX_NUM_DAYS
	 * in the active mode and by BATTERY_BENEFIT_MAX_NUM_HOURS in the recalibrate mode.
	 *
	 * @param mode DischargeMode to use for calculation
	 * @param toTime earliest time to go back to. The later of this time and the limit of the mode is used.
	 *
	 * @return Result of discharge rate calculation for the specified DischargeMode
	 */
	public Result getDischargeRate(DischargeMode mode, Long toTime) {
		this.toTime = toTime;
		return getDischargeRate(mode);
	}

	/**
	 * Determines the discharge rate by looking at the event table and the event_type table.  Before the discharge rate is determined,
	 * there are two data attributes BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES and BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS that define how many minutes of
	 * idle time gaps are required to make a calculation.  How far back into the event table to look is limited by BATTERY_BENEFIT_MAX_NUM_DAYS
	 * in the active mode and by BATTERY_BENEFIT_MAX_NUM_HOURS in the recalibrate mode.
	 *
	 * @param mode DischargeMode to use for calculation
	 * @param toTime earliest time to go back to. The later of this time and the limit of the mode is used.
	 * @param fromTime newest time to process
	 *
	 * @return Result of discharge rate calculation for the specified DischargeMode
	 */
	public Result getDischargeRate(DischargeMode mode, Long toTime, Long fromTime) {
		this.toTime = toTime;
		// Only this overload and init change fromTime; the other overloads keep the previous
		// newest bound.
		this.fromTime = fromTime;
		return getDischargeRate(mode);
	}

    /**
     * Determines the discharge rate by looking at the event table and the event_type table.  Before the discharge rate is determined,
     * there are two data attributes BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES and BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS that define how many minutes of
     * idle time gaps are required to make a calculation.  How far back into the event table to look is limited by BATTERY_BENEFIT_MAX_NUM_DAYS
     * in the active mode and by BATTERY_BENEFIT_MAX_NUM_HOURS in the recalibrate mode.
     *
     * @param mode DischargeMode to use for calculation
     *
     * @return Result of discharge rate calculation for the specified DischargeMode
     */
	public Result getDischargeRate(DischargeMode mode) {
        // Stays NO_DISCHARGE_RATE when an event type is missing or a lookup fails.
        // writeDischargeRate skips the rate property only for that value, so the last stored rate
        // survives.
        float rate = ResultType.NO_DISCHARGE_RATE.getResult();
        float hoursLeft = 0;
        // start time - for performance testing
        long start = new Date().getTime();
		Result benefitResult = new Result(Status.FAIL, rate,"");
        // Must run before the queries below, which all filter on toTime.
        setToTime(mode);
        StringBuffer message = new StringBuffer();

        // Read before getValidIdleTimeGaps, whose comparisons use these fields.
        numberIdleTimeGaps = getNumIdleTimeGaps();
        minChargeDrop = getMinBatteryDrop();
        minGap = getMinIdleTimeGap();
        minGapinMs = minGap * 60 * 1000; // convert to ms


		try {

            EventTypeEntity eventType = database.getEventTypeDao().get(AppEnums.EventType.SCREEN.name(), "");
            EventTypeEntity eventTypeBattery = database.getEventTypeDao().get(AppEnums.EventType.BATTERY.name(), "");
            EventTypeEntity eventTypeMobileConnected = database.getEventTypeDao().get(AppEnums.EventType.MOBILE_DATA.name(), AppEnums.ConnectionStatus.CONNECTED.name());
            EventTypeEntity eventTypeMobileDisconnected = database.getEventTypeDao().get(AppEnums.EventType.MOBILE_DATA.name(), AppEnums.ConnectionStatus.DISCONNECTED.name());

            if (eventType == null) {
                message.append("Unable to determine SCREEN Event Type ID, no discharge rate will be calculated");
                logger.d(message.toString());
            } else if (eventTypeMobileConnected == null && eventTypeMobileDisconnected == null) {
                    message.append("Unable to determine MOBILE_DATA CONNECTED/DISCONNECTED Event Type IDs, no discharge rate will be calculated");
                    logger.d(message.toString());
            } else {
                // get time gaps for when screen is off
                    screenId = eventType.getId();
                    List<GapChargeInfo> timeGaps = getValidIdleTimeGaps(getScreenTimes(getScreenTerminateInterval()));
                    // Marks that the event types were found; every later failed check leaves this
                    // value rather than NO_DISCHARGE_RATE.
                    rate = ResultType.NO_DISCHARGE_RATE_INSUFFICIENT_DATA.getResult(); // used to keep track of if there are enough valid mobile data idle time gaps

                    // getValidIdleTimeGaps never returns null, so this is the empty case.
                    if (timeGaps == null || timeGaps.size() <= 0) {
                        message.append("There are no valid idle time gaps, which are at least: "
                                + getMinIdleTimeGap() + " (mins) long or at least "
                                + (getMinIdleTimeGap() * getMinNumberOfIdleGaps(mode)) + " (mins) long in total with the minimum battery discharge rate drop of: "
                                + getMinBatteryDrop() + " %/min. ");
                        logger.d(message.toString());
                    } else {

                        if (eventTypeBattery != null) {
                            // get time gaps for when device is charging
                            batteryId = eventTypeBattery.getId();
                            List<ChargeInfo> batteryTimes = getChargeTimes();
                            // if there are battery events, filter out all the time gaps with battery charge events
                            if (batteryTimes.size() > 0) {
                                // Removes gaps from timeGaps in place and returns the same list.
                                timeGaps = filterBatteryEventsInGaps(timeGaps, batteryTimes);
                            }
                        } else {
                            logger.d("Unable to determine BATTERY ID, no battery event filtering will occur");
                        }

                        // Counted after charge filtering but before mobile data filtering; used
                        // only in the message text.
                        int validSize = timeGaps.size(); // get the number of valid size gaps

                        // pull out the time periods for the mobile data connection status
                        List<GapChargeInfo> filteredGaps = filterMobileDataEventsInGaps(timeGaps,
                                determineMobileConnectionSpans(timeSortConnectionTimes(getMobileConnectivityTimes(AppEnums.ConnectionStatus.CONNECTED.name()),
                                        getMobileConnectivityTimes(AppEnums.ConnectionStatus.DISCONNECTED.name()))));


                        if (filteredGaps.size() <= 0) {
                            message.append("There are no valid idle time gaps with mobile connection events after filtering out with the charging and mobile data connection event information, which are at least: "
                                    + getMinIdleTimeGap() + " (mins) long or "
                                    + (getMinIdleTimeGap() * getMinNumberOfIdleGaps(mode)) + " (mins) long in total with the minimum battery discharge rate drop of: "
                                    + getMinBatteryDrop() + " %/min. ");
                            logger.d(message.toString());
                        } else if (!validNumberOfIdleTimeGaps(mode, filteredGaps)) {
                            message.append("There are valid idle time gaps: " + getMinIdleTimeGap() + " (mins) but there are: "
                                    + filteredGaps.size() + " which is less than the minimum number: " + getMinNumberOfIdleGaps(mode)
                                    + " or an idle time gap of: " + (getMinIdleTimeGap() * getMinNumberOfIdleGaps(mode)) + " (mins) long "
                                    + "with the minimum battery discharge rate drop of: "
                                    + getMinBatteryDrop() + " %/min. There were: " + validSize + " valid time gaps before mobile data connection event filtering.");
                            logger.d(message.toString());
                        } else {
                            // if there are enough valid events to calculate a discharge rate, then calculate discharge rate
                            rate = getDischargeRate(filteredGaps);
                            hoursLeft = getDischargeHours(rate);

                            if (containsLargeGap(filteredGaps)) {
                                message.append("There is at least one large (" + countLargeGaps(filteredGaps)
                                        + ") valid idle time gap of a minimum time gap: "
                                        + getMinIdleTimeGap() * getMinNumberOfIdleGaps(mode) + " (mins) with the minimum battery discharge rate drop of: "
                                        + getMinBatteryDrop() + " %/min. ");
                            } else {
                                message.append("There are: " + filteredGaps.size() + " valid idle time gaps of a minimum time gaps: "
                                        + getMinIdleTimeGap() + " (mins) with the minimum battery discharge rate drop of: "
                                        + getMinBatteryDrop() + " %/min. ");
                            }
                            message.append("The total amount of idle time is: " + getTotalIdleTime(filteredGaps) + " minutes");
                            // The only place that marks success; every other path returns FAIL.
                            benefitResult.setStatus(Status.SUCCESS);
                        }

                    }
            }

		} catch (PersistenceException e) {
			logger.e("Exception generated retrieving SCREEN, MOBILE_DATA or BATTERY event type IDs", e);
        }

        // Floors to 3 decimal places, e.g. 0.06789 becomes 0.067. writeDischargeRate rounds again,
        // which leaves the value unchanged.
        rate = round(rate);
        benefitResult.setValue(rate);
        benefitResult.setMessage(message.toString());
        benefitResult.setFromTime(fromTime);
        benefitResult.setToTime(toTime);
        benefitResult.setDischargeHours(hoursLeft);
        // writes the properties and stores the last updated information.  If no discharge rate could be determined, the last known value is kept.
        writeDischargeRate(mode, rate);
        if (database != null && releaseDB) try {
            database.release();
        }catch (Exception ignored) {}

		long time = new Date().getTime() - start;
		logger.d("Battery benefit rate calculation for mode: " + mode +" took: "+time+" ms");

		return benefitResult;

	}

	/**
	 * Returns the savings of the current discharge rate as a percentage.
	 *
	 * @return float rate of savings
	 */
	public Result getSavings() {
		// Stays NO_SAVINGS unless a branch computes a value; only then are the savings properties
		// written.
		float savings = ResultType.NO_SAVINGS.getResult();
		float ilmDischargeRate;
		float activeDischargeRate;
		float recalibrateDischargeRate;
        long start = new Date().getTime();
		Result benefitResult = new Result(Status.FAIL,savings,"");

		try {

			// retrieve all of the discharge rates for the ILM and RECALIBRATION modes
			ilmDischargeRate = database.getPropertyDao().getFloatValue(DischargeMode.BATTERY_BENEFIT_ILM_DISCHARGE_RATE.name());
			activeDischargeRate = database.getPropertyDao().getFloatValue(DischargeMode.BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE.name());

			recalibrateDischargeRate = database.getPropertyDao().getFloatValue(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE.name());

			// calculate Calibration Savings first
			if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && recalibrateDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && recalibrateDischargeRate != 0.0f) {
				savings = ((activeDischargeRate - recalibrateDischargeRate) / recalibrateDischargeRate) * 100;
                benefitResult.setSavingsHours(getSavingsHours(activeDischargeRate, recalibrateDischargeRate));
				benefitResult.setStatus(Status.SUCCESS);
			} else if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && ilmDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && ilmDischargeRate != 0.0f) {
				savings = ((activeDischargeRate - ilmDischargeRate) / ilmDischargeRate) * 100;
                benefitResult.setSavingsHours(getSavingsHours(activeDischargeRate, ilmDischargeRate));
				benefitResult.setStatus(Status.SUCCESS);
			} else {
				logger.d("Unable to calculate savings as either the ILM or re-calibrate discharge rates are not available");
                benefitResult.setMessage("Unable to calculate savings as either the ILM or re-calibrate discharge rates are not available");
			}

            benefitResult.setValue(round(savings, 3));

			// A computed value equal to NO_SAVINGS looks the same as no result and is not stored.
			if (savings != ResultType.NO_SAVINGS.getResult()) {
				database.getPropertyDao().setUserValue(
								"BATTERY_BENEFIT_SAVINGS",
								String.valueOf(benefitResult.getValue()));
				database.getPropertyDao().setUserValue(
								"BATTERY_BENEFIT_SAVINGS_GENERATED_TIME",
								String.valueOf(new Date().getTime()));
			}

		} catch (PersistenceException e) {
			// ignored - the failed result is returned
		} finally {
            if (database != null && releaseDB) try {
                database.release();
            }catch (Exception ignored) {}
        }

        long time = new Date().getTime() - start;
        logger.d("Battery benefit savings calculation took: "+time+" ms");

        return benefitResult;
	}

    /**
     * Returns the savings of the current discharge rate as a percentage based on the passed in mode
     *
     * @param mode should be one of the discharge rate modes
     * ILM discharge mode: BATTERY_BENEFIT_ILM_DISCHARGE_RATE
     * RECALIBRATE discharge mode: BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE
     * @return float rate of savings for the passed in mode - for any other mode no savings are calculated
     */
	public Result getSavings(DischargeMode mode) {
		// Same formula as getSavings(), but only for the given base; any other mode leaves FAIL
		// with an empty message.
		float savings = ResultType.NO_SAVINGS.getResult();
		float ilmDischargeRate;
		float activeDischargeRate;
		float recalibrateDischargeRate;
		Result benefitResult = new Result(Status.FAIL,savings,"");

		try {
			// retrieve all of the discharge rates for the ILM and RECALIBRATION modes
			ilmDischargeRate = database.getPropertyDao().getFloatValue(DischargeMode.BATTERY_BENEFIT_ILM_DISCHARGE_RATE.name());
			activeDischargeRate = database.getPropertyDao().getFloatValue(DischargeMode.BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE.name());
			recalibrateDischargeRate = database.getPropertyDao().getFloatValue(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE.name());

			if (mode == DischargeMode.BATTERY_BENEFIT_ILM_DISCHARGE_RATE) {
				if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && ilmDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && ilmDischargeRate != 0.0f) {
					savings = ((activeDischargeRate - ilmDischargeRate) / ilmDischargeRate) * 100;
                    benefitResult.setSavingsHours(getSavingsHours(activeDischargeRate, ilmDischargeRate));
					benefitResult.setStatus(Status.SUCCESS);
				} else {
					logger.d("Unable to calculate savings as either the ILM discharge rate is not available");
					benefitResult.setMessage("Unable to calculate savings as either the ILM discharge rate is not available");
				}
			} else if (mode == DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE) {
                if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && recalibrateDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult() && recalibrateDischargeRate != 0.0f) {
                    savings = ((activeDischargeRate - recalibrateDischargeRate) / recalibrateDischargeRate) * 100;
                    benefitResult.setSavingsHours(getSavingsHours(activeDischargeRate, recalibrateDischargeRate));
                    benefitResult.setStatus(Status.SUCCESS);
                } else {
                    logger.d("Unable to calculate savings as either the re-calibrate discharge rate is not available");
                    benefitResult.setMessage("Unable to calculate savings as either the re-calibrate discharge rate is not available");
                }
            }

            benefitResult.setValue(round(savings, 3));

			if (savings != ResultType.NO_SAVINGS.getResult()) {
				database.getPropertyDao().setUserValue(
								"BATTERY_BENEFIT_SAVINGS",
								String.valueOf(benefitResult.getValue())); // the value is already rounded to 3 decimal places
				database.getPropertyDao().setUserValue(
								"BATTERY_BENEFIT_SAVINGS_GENERATED_TIME",
								String.valueOf(new Date().getTime()));
			}

		} catch (PersistenceException e) {
			// ignored - the failed result is returned
		} finally {
            if (database != null && releaseDB) try {
                database.release();
            }catch (Exception ignored) {}
        }
		return benefitResult;
	}

	/**
	 * Sets the to time to be filtered on in the events table.  In the ILM mode {@link Benefit#toTime} is kept and only
	 * defaults to the epoch if not set.  In the active mode the later of {@link Benefit#toTime} and the time given by the
	 * BATTERY_BENEFIT_MAX_NUM_DAYS property is used, in the recalibrate mode the later of {@link Benefit#toTime} and the
	 * time given by the BATTERY_BENEFIT_MAX_NUM_HOURS property.
	 *
	 * @param modeType discharge mode determined by user or from the UI
	 */
	private void setToTime(DischargeMode modeType) {

		// ILM keeps the caller's bound. Active moves toTime up to fromTime minus
		// BATTERY_BENEFIT_MAX_NUM_DAYS. Recalibrate moves it up to the current clock minus
		// BATTERY_BENEFIT_MAX_NUM_HOURS. In both cases the later bound wins. Any other mode leaves
		// toTime unchanged. Example: with toTime at the epoch, active mode and 7 days gives
		// fromTime minus 7 days.
		if (modeType.equals(DischargeMode.BATTERY_BENEFIT_ILM_DISCHARGE_RATE)) {
			if (toTime == null) toTime = (new Date(0)).getTime();

		} else if (modeType.equals(DischargeMode.BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE)) {

			Long maxToTime = getMaxToTime();

			// keep which ever time is bigger.
			// for the active mode						toTime (Oldest Time) <-- maxToTime (Newest Time) --- fromTime (NOW)
			if (toTime != null) {
				if (toTime < maxToTime) {
					toTime = maxToTime;
				}
			} else {
				toTime = maxToTime;
			}
		} else if (modeType.equals(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE)) {

			// only process the last BATTERY_BENEFIT_MAX_NUM_HOURS of time
			// min time needed to process for a recalibration <-- maxToTime (Newest Time) --- fromTime (NOW)
			if (toTime != null) {
				Long maxToTime = getMaxTimeToGoBackInMs();

				// set toTime to be the max time
				if (toTime < maxToTime) {
					toTime = maxToTime;
				}
			} else {
				toTime = getMaxTimeToGoBackInMs();
			}
		}
	}

	/**
	 * Given an event type, retrieves the id from the EventType table if it exists.
	 *
	 * @param type of event
	 *
	 * @return if retrieve was found the id from the EventType table or -1 if not found
	 */
	public Long getId(String type) {
		// Returns -1 both when the type is missing and when the lookup throws.
		Long id = -1L;
		try {
			EventTypeEntity eventType = database.getEventTypeDao().get(type, "");
			if (eventType != null) id = (long) eventType.getId();

		} catch (PersistenceException e) {
			logger.e("Exception generated retrieving ID for event type: " + type, e);

		}
		return id;
	}

	/**
	 * Given an event type and detail, retrieves the id from the EventType table if it exists.
	 *
	 * @param type of event
	 * @param detail of the event - if there is no detail, pass in an empty string
	 *
	 * @return if retrieve was found the id from the EventType table or -1 if not found
	 */
	public Long getId(String type, String detail) {
		Long id = -1L;
		try {
			EventTypeEntity eventType = database.getEventTypeDao().get(type, detail);
			if (eventType != null) id = (long) eventType.getId();

		} catch (PersistenceException e) {
			logger.e("Exception generated retrieving ID for event type: " + type, e);
		}
		return id;
	}

	/**
	 * Pairs the time-sorted connection events into ConnectionSpans. Only the first status at each
	 * timestamp counts, and timeSortConnectionTimes lists CONNECTED first, so a connect and a
	 * disconnect at the same instant act as a connect. A second CONNECTED moves the span start to
	 * the later time. A DISCONNECTED not preceded by a CONNECTED is ignored, except when it is the
	 * very first event, which opens a span at toTime. Example: D@5, C@10, D@20, C@30 gives
	 * [toTime,5], [10,20], [30,fromTime].
	 */
	private List<ConnectionSpan> determineMobileConnectionSpans(Map<Long, List<AppEnums.ConnectionStatus>> status) {
		long time = -1;
		long startTime = -1;
		List<ConnectionSpan> times = new ArrayList<ConnectionSpan>();
		AppEnums.ConnectionStatus connection = null;
		AppEnums.ConnectionStatus lastConnection = null;
		// status of the most recently processed time, used to decide on a trailing connected span
		AppEnums.ConnectionStatus lastStatus = null;

		// the sorted order makes it easier to process all events where the beginning and then end are present
		for (Map.Entry<Long, List<AppEnums.ConnectionStatus>> eventEntry : status.entrySet()) {
			// get the time, all at same time need to be processed
			time = eventEntry.getKey();
			List<AppEnums.ConnectionStatus> connectionStatuses = eventEntry.getValue();

			if (connectionStatuses != null) {
				// Lists built by timeSortConnectionTimes always hold at least one element.
				connection = connectionStatuses.get(0);
				lastStatus = connection;

				if (connection != null) {
					// All at same time need to get processed so only process the first event at that time

					// connected event for MOBILE_DATA - wait until disconnected event occurs so that we can get a range
					if (connection.equals(AppEnums.ConnectionStatus.CONNECTED)) {
						startTime = time;
						lastConnection = connection;
					} else if (connection.equals(AppEnums.ConnectionStatus.DISCONNECTED)) { // When a disconnected event occurs

						if (lastConnection != null && lastConnection.equals(AppEnums.ConnectionStatus.CONNECTED)) {
							times.add(new ConnectionSpan(startTime, time));
							lastConnection = connection;
						} else if (lastConnection == null) {
							// case where a disconnected event has occurred prior to a connected event
							// the span starts at the beginning of the processed interval
							// as if there was a connected event before this disconnect event
							times.add(new ConnectionSpan(toTime, time));
							lastConnection = connection;
						}
					} 
				}
			}
		}

		// The trailing span runs from the newest event to fromTime only when that newest event is
		// a connect.
		if (lastStatus != null && lastStatus.equals(AppEnums.ConnectionStatus.CONNECTED)) {
			times.add(new ConnectionSpan(time, fromTime)); // add the last connected to disconnected, default is till now
		}

		return times;
	}

	/**
	 * TreeMap keys sort ascending by time. Connected times are added first, so at a shared
	 * timestamp CONNECTED is listed before DISCONNECTED. A null list counts as empty.
	 */
	private Map<Long, List<AppEnums.ConnectionStatus>> timeSortConnectionTimes(List<Long> connectedTime, List<Long> disconnectedTime) {
		Map<Long, List<AppEnums.ConnectionStatus>> timeStatusSorted = new TreeMap<Long, List<AppEnums.ConnectionStatus>>();

		if (connectedTime != null) {
			for (Long time : connectedTime) {
				if (timeStatusSorted.containsKey(time)) {
					List<AppEnums.ConnectionStatus> connectionStatuses = timeStatusSorted.get(time);
					connectionStatuses.add(AppEnums.ConnectionStatus.CONNECTED);
					timeStatusSorted.put(time, connectionStatuses);
				} else {
					List<AppEnums.ConnectionStatus> connectionStatuses = new ArrayList<AppEnums.ConnectionStatus>();
					connectionStatuses.add(AppEnums.ConnectionStatus.CONNECTED);
					timeStatusSorted.put(time, connectionStatuses);
				}
			}
		}

		if (disconnectedTime != null) {
			for (Long time : disconnectedTime) {
				if (timeStatusSorted.containsKey(time)) {
					List<AppEnums.ConnectionStatus> connectionStatuses = timeStatusSorted.get(time);
					connectionStatuses.add(AppEnums.ConnectionStatus.DISCONNECTED);
					timeStatusSorted.put(time, connectionStatuses);
				} else {
					List<AppEnums.ConnectionStatus> connectionStatuses = new ArrayList<AppEnums.ConnectionStatus>();
					connectionStatuses.add(AppEnums.ConnectionStatus.DISCONNECTED);
					timeStatusSorted.put(time, connectionStatuses);
				}
			}
		}

		return timeStatusSorted;
	}

    /**
     * Determines the discharge rate using the list of time gaps that are passed in
     *
     * @param timeGaps that are used to determine the discharge rate
     *
     * @return Average discharge rate for all the time gaps passed in of running with the screen off
     */
	private float getDischargeRate(List<GapChargeInfo> timeGaps) {
		// Rate in percent per minute over all gaps combined, so longer gaps weigh more. Example:
		// drops of 4 and 2 over 60 and 30 minutes give 6 / 90 = 0.0667. Returns INSUFFICIENT_DATA
		// when the total drop or total time is not positive.
		float rate = ResultType.NO_DISCHARGE_RATE_INSUFFICIENT_DATA.getResult();
		float totalBatteryDrop = 0;
        float totalTime = 0;
		for (GapChargeInfo timeGap : timeGaps) {

			if (timeGap != null) {
				totalBatteryDrop = totalBatteryDrop + timeGap.getBatteryDrop();
				totalTime = totalTime + timeGap.getTimeGap();
			}
		}

		if (totalBatteryDrop > 0 && totalTime > 0) {
			rate = totalBatteryDrop / (totalTime / 1000f / 60f);
		}
		logger.d("Average Battery drop per minute: " + rate);
		return rate;
	}

	/**
	 * Given a discharge rate this method calculates the amount of time left before the battery is at no charge assuming the constant discharge.
	 *
	 * @param rate is the discharge rate to use
	 *
	 * @return hours amount of time left in hours before a device is at 0% battery charge.
	 */
    private float getDischargeHours(float rate) {
        // Hours until 0% at a constant rate: 0.0667 %/min gives 100 / 4.0 = 25 hours. Only
        // NO_DISCHARGE_RATE maps to 0.
        return (rate != ResultType.NO_DISCHARGE_RATE.getResult()) ?  round((100f / (rate * 60f))) : 0f;
    }

    /**
     * Given an array of time gaps that are valid, return the total amount of time spent without the screen being on
     *
     * @param timeGaps that have a screen off time and a drop in the charge over that time gap
     *
     * @return total time in minutes of all the time gaps
     */
    private long getTotalIdleTime(List<GapChargeInfo> timeGaps) {
        long idleTimeMs = 0;

        for (GapChargeInfo timeGap : timeGaps) {
            if (timeGap != null) {
                idleTimeMs = idleTimeMs + timeGap.getTimeGap();
            }
        }

        // Integer division truncates, e.g. 89,999 ms is 1 minute.
        long minutes = (((idleTimeMs / 1000) / 60));
        return minutes;
    }

    /**
     * Retrieves the list of charging information from between when the screen is off and when it is on
     *
     * @param onOffInfoList array containing all the on off information about the screen event type
     *
     * @return charging information for any time gaps that are long enough and have a sufficient battery drop
     */
	private List<GapChargeInfo> getValidIdleTimeGaps(List<ChargeInfo> onOffInfoList) {
		// Pairs consecutive non-null intervals in list order; no sorting happens here. N intervals
		// yield at most N - 1 gaps.
		ArrayList<GapChargeInfo> validChargeTimes = new ArrayList<GapChargeInfo>();

		boolean first = false;
		ChargeInfo lastChargeTime = null;

		if (onOffInfoList != null) {
			// get the difference between the end time and the next start time
			for (ChargeInfo onOffInfo : onOffInfoList) {
				if (onOffInfo != null) {

					if (!first) {
						first = true;
					} else {
						// the onOffInfo is the screen off time and lastChargeTime is screen on type
						addToValidTimes(validChargeTimes, lastChargeTime, onOffInfo);
					}
					lastChargeTime = onOffInfo;// set the current time to the last onOffInfo for subtraction
				}
			}
		}
		return validChargeTimes;

	}

	/**
	 * Goes through the list of valid times and determines if the newly retrieved screen off to on times are valid by
	 * looking at the minimum time gap and the required minimum battery drop
	 *
	 * @param validChargeTimes list the valid gap is added to
	 * @param chargeTime1 earlier screen interval
	 * @param chargeTime2 later screen interval
	 */
	private void addToValidTimes(List<GapChargeInfo> validChargeTimes, ChargeInfo chargeTime1, ChargeInfo chargeTime2) {

		// The gap runs from the end of the earlier interval to the start of the later one. The
		// drop is the earlier end charge minus the later start charge, so it is positive when the
		// battery fell; e.g. 80 then 77 gives 3.
		if (chargeTime1 != null && chargeTime2 != null) {
			// difference between time differences
			Long timeDiff = chargeTime2.getStartTime() - chargeTime1.getEndTime();

			if (timeDiff > largestTimeGap) largestTimeGap = timeDiff;

            // battery drop over the gap
            Long batteryDrop = chargeTime1.getEndCharge() - chargeTime2.getStartCharge();

            // Both maxima are updated before the validity checks, so rejected gaps count too.
            if (batteryDrop > largestChargeDrop) largestChargeDrop = batteryDrop;

            // a gap at least as long as minGapinMs * numberIdleTimeGaps is valid on its own
            if (timeDiff >= minGapinMs * numberIdleTimeGaps) {
                if (batteryDrop >= minChargeDrop) {
                    validChargeTimes.add(new GapChargeInfo(chargeTime1, chargeTime2, chargeTime1.getEndTime(), chargeTime2.getStartTime(), timeDiff, batteryDrop));
                }
            } else {
                // if the gap is >= minGapinMs and the battery drop is >= minChargeDrop, then it is valid
                if (timeDiff >= minGapinMs) {
                    if (batteryDrop >= minChargeDrop) {

                        validChargeTimes.add(new GapChargeInfo(chargeTime1, chargeTime2, chargeTime1.getEndTime(), chargeTime2.getStartTime(), timeDiff, batteryDrop));
                    }
                }
            }
        }

    }

    /**
     * This removes the time gap regions that are between charging to on power battery where the battery discharge rate
     * is not at all accurate
     *
     * @param gaps of the screen off times
     * @param chargeTimes of the charge times, charger on to off
     *
     * @return any gaps that have no charging time intervals in them
     */
    private List<GapChargeInfo> filterBatteryEventsInGaps(List<GapChargeInfo> gaps, List<ChargeInfo> chargeTimes) {

        // go through all charge events, if it lies inside or overlaps a gap event, remove the gap
        for (ChargeInfo chargeTime : chargeTimes) {
            // Any overlap removes the gap, including a shared endpoint: gap [100, 200] with charge
            // [200, 250] is removed. The gaps list must support removal through its iterator.
            if (chargeTime != null) {
                Iterator<GapChargeInfo> i = gaps.iterator();
                while (i.hasNext()) {
                    GapChargeInfo gap = i.next();
                    if (gap != null) {
                        // The first two determine if the charge start or end lies in the gap,
                        // the third if the charge lies entirely within the gap and the last if the charge covers the whole gap.
                        if ((chargeTime.getStartTime() >= gap.getStartTime() && chargeTime.getStartTime() <= gap.getEndTime())
                                || (chargeTime.getEndTime() >= gap.getStartTime() && chargeTime.getEndTime() <= gap.getEndTime())
                                || (chargeTime.getStartTime() >= gap.getStartTime() && chargeTime.getEndTime() <= gap.getEndTime())
                                || (chargeTime.getStartTime() < gap.getStartTime() && chargeTime.getEndTime() > gap.getEndTime())) {
                            i.remove();
                        }
                    }
                }
            }
        }
        return gaps;
    }

    /**
     * Keeps only the time gaps that lie within the mobile data connection spans.
     *
     * @param gaps that are idle, no touch, battery charge usage OFF
     * @param dataTimes spans from mobile data connected to disconnected
     *
     * @return time gaps whose start and end lie within mobile data connected spans
     */
    private List<GapChargeInfo> filterMobileDataEventsInGaps(List<GapChargeInfo> gaps, List<ConnectionSpan> dataTimes) {
        // Holds the gaps that are kept, i.e. those lying within one connected span.
        List<GapChargeInfo> gapsNotContainedInMobileConnected = new ArrayList<GapChargeInfo>();


        for (GapChargeInfo gap : gaps) {

            // keep the gap if it lies inside the connected spans
            if (gap != null) {
                if (isGapInMobileDataOnInterval(gap.getStartTime(), gap.getEndTime(), dataTimes)) {
                    gapsNotContainedInMobileConnected.add(gap);
                }
            }
        }

        return gapsNotContainedInMobileConnected;
    }

    /**
     * Determines if the interval lies within the mobile data connection spans
     *
     * @param screenOffTime start of the gap
     * @param screenOnTime end of the gap
     * @param dataTimes of connected to disconnected times
     *
     * @return true if a single span starts at or before the gap start and ends at or after the gap end
     */
    private boolean isGapInMobileDataOnInterval(Long screenOffTime, Long screenOnTime, List<ConnectionSpan> dataTimes) {
        // A gap must fit inside a single span, with inclusive bounds. A gap crossing from one span
        // into an adjacent one is rejected, and an empty span list rejects every gap.
        boolean startContained = false;
        boolean endContained = false;

        for (ConnectionSpan dataTime : dataTimes) {
            if (dataTime != null) {
                if (screenOffTime >= dataTime.getStartTime() && screenOnTime <= dataTime.getEndTime()) {
                    startContained = true; // gap starts after the connection
                    endContained = true; // gap ends before the disconnection
                }

                if (startContained && endContained) break;
            }
        }

        if (startContained && endContained) return true;
        else return false;
    }

    /**
     * Rounds the discharge rate value with a default precision of 3 and writes the discharge rate information as well as sets
     * the current discharge rate mode to be the passed in mode
     *
     * @param mode of discharge
     * @param rate to persist
     */
	private void writeDischargeRate(DischargeMode mode, float rate) {
		// The rate is stored under the mode name, which is the key getSavings reads. The current
		// mode is written even when no rate is, while the generated time changes only with the
		// rate.
		try {
			if (rate != ResultType.NO_DISCHARGE_RATE.getResult()) {
				database.getPropertyDao().setUserValue(mode.name(), String.valueOf(round(rate)));
				database.getPropertyDao().setUserValue(
								"BATTERY_BENEFIT_DISCHARGE_RATE_GENERATED_TIME",
								String.valueOf(new Date().getTime()));
			}

			database.getPropertyDao().setUserValue(
							"BATTERY_BENEFIT_CURRENT_MODE",
							String.valueOf(mode.getMode()));

		} catch (PersistenceException e) {
			logger.e("Error persisting the battery discharge rate properties with error: " + e.getMessage(), e);

		}
	}

	/**
	 * Returns the number of hours saved by moving from the first rate to the second rate.  So if first rate is active and second rate is ILM
	 * then the return value would be the number of hours saved between the ILM rate and the Active Rate.  If first rate is lower than second rate
	 * value would be negative
	 *
	 * @param rate first
	 * @param optimizedRate second
	 *
	 * @return float hours saved
	 */
    private float getSavingsHours(float rate, float optimizedRate) {

        // Difference of the hours left at each rate, each floored to 3 places. Example: 0.2 and
        // 0.1 %/min give 8.333 - 16.666 = -8.333, so a first rate higher than the second gives a
        // negative result.
        return (rate != ResultType.NO_DISCHARGE_RATE.getResult() && optimizedRate != ResultType.NO_DISCHARGE_RATE.getResult()) ? round((100f / (rate * 60f))) - round((100f / (optimizedRate * 60f))) : 0f;

    }

	private long getScreenTerminateInterval() {
		long screenIntervalTerminateInMins = 1;
		try {
			screenIntervalTerminateInMins = database.getPropertyDao().getLongValue("BATTERY_BENEFIT_SCREEN_ON_TERMINATION_TIME");
		} catch (PersistenceException ignored) {} // 1 minute makes sense as this is only used when there is no corresponding end time
        // Minutes to milliseconds. The default of 1 minute gives 60,000 ms, the length assumed for
        // screen events without an end time.
        return screenIntervalTerminateInMins * 60 *1000;
    }

    /**
     * The minimum number of gaps necessary to generate an accurate discharge rate, for the recalibration
     * mode, there just needs to be >= 1 gap
     *
     * @param mode of discharge
     *
     * @return the minimum number of idle gaps
     */
    private long getMinNumberOfIdleGaps(DischargeMode mode) {
		// Used only in message text here; validNumberOfIdleTimeGaps and containsLargeGap read
		// getNumIdleTimeGaps instead. Recalibrate returns 1 without reading the database.
		long numIdleGaps = 3;

		try {
            if (mode.equals(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE)) {
                numIdleGaps = 1;
            } else {
			    numIdleGaps = database.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES");
            }
		} catch (PersistenceException ignored) {} // if it happens, we will just use the default value

		return numIdleGaps;
	}

    /**
     * Retrieves the earliest time to go back to starting from the current time, used by the recalibrate mode.
     *
     * @return timestamp of the earliest time, based on the defined property value for BATTERY_BENEFIT_MAX_NUM_HOURS
     */
    private Long getMaxTimeToGoBackInMs() {

		// Measured back from the current clock, not from fromTime. The default of 1 hour gives now
		// minus 3,600,000 ms.
		Date currentTime = new Date();
		long maxNumTimeHours = 1;
		try {
            maxNumTimeHours = database.getPropertyDao().getLongValue("BATTERY_BENEFIT_MAX_NUM_HOURS");
        } catch (PersistenceException ignored) {} // if it happens, we will just use the default value

		return currentTime.getTime() - (maxNumTimeHours * 60 * 60 * 1000); // max time to go back in ms
	}

    /**
     * Returns the max time to go back in the system from fromTime.
     *
     * @return the maximum time to go back into the event table from the from time
     */
    private Long getMaxToTime() {

		// Steps back in calendar days from fromTime, so across a daylight saving change a day can
		// be 23 or 25 hours. Defaults to 7 days when the property read fails. The property value
		// is narrowed to int.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(fromTime));

		int maxNumTimeDays = 7;
		try {
            Long maxNumTimeDaysLong = database.getPropertyDao().getLongValue("BATTERY_BENEFIT_MAX_NUM_DAYS");
            maxNumTimeDays = maxNumTimeDaysLong.intValue();
        } catch (PersistenceException ignored) {}

		c.add(Calendar.DATE, -maxNumTimeDays);

		return c.getTime().getTime(); // max to time to go back
	}

    /**
     * Retrieves the minimum battery drop between two valid time gaps that have to exist in order to have an interval as a valid time gap
     *
     * @return the minimum battery drop between two valid idle time gaps
     */
    private long getMinBatteryDrop() {
		// Compared with the charge difference across a single gap, not with a per-minute rate.
		long minDrop = 2;

		try {
            minDrop = database.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_CHARGE_DROP");
        } catch (PersistenceException ignored) {} // if it happens, we will just use the default value

		return minDrop;
	}

    /**
     * Retrieves the minimum time gap between two valid idle time gaps that have to exist in order to have an interval as a valid time gap
     *
     * @return the minimum time gap between two valid idle time gaps
     */
    private long getMinIdleTimeGap() {
		// In minutes; 30 by default.
		long numMinutes = 30;

		try {
            numMinutes = database.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_TIME_IDLE_GAP_IN_MINS");
        } catch (PersistenceException ignored) {} // if it happens, we will just use the default value

		return numMinutes;
	}

    /**
     * Evaluates if there are a sufficient number of valid idle time gaps in the system to generate a valid discharge rate.
     *
     * @param mode of discharge
     * @param gaps valid idle time gaps
     *
     * @return true if there are enough gaps or at least one gap as long as the required number of gaps together
     */
    private boolean validNumberOfIdleTimeGaps(DischargeMode mode, List<GapChargeInfo> gaps) {
        // Recalibrate needs one gap; other modes need BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES gaps.
        // Example with defaults: two 40-minute gaps fail unless one of them reaches 90 minutes.
        long minNumGaps = getNumIdleTimeGaps();
        long size = minNumGaps;

        // if doing a re-calibration then we only need one gap
        if (mode.equals(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE)) {
            size = 1;
        }

		return (gaps.size() >= size || containsLargeGap(gaps));
	}

    /**
     * Determines if there are any time gaps that are larger than the minNumberOfIdleGaps * minIdleGap size of time
     *
     * @param gaps valid idle time gaps
     *
     * @return true if there is at least one count of a gap where the gap length is >= number of idle gaps (like 2) * idle minutes gap (5)
     */
    private boolean containsLargeGap(List<GapChargeInfo> gaps) {
        // With 3 gaps of 30 minutes the threshold is 5,400,000 ms. Both properties are read again
        // for every gap.
        boolean largeGap = false;

        for (GapChargeInfo gap : gaps) {

            // if we are greater than the minimum number of gaps * minimum time gap size
            largeGap = (gap.getTimeGap() >= getNumIdleTimeGaps()*getMinIdleTimeGap()*60*1000) ? true : largeGap;

        }
        return largeGap;
    }

    /**
     * The number of time gaps that are larger than the minNumberOfIdleGaps * minIdleGap size of time
     *
     * @param gaps valid idle time gaps
     *
     * @return number of gaps that meet the requirement
     */
    private int countLargeGaps(List<GapChargeInfo> gaps) {
        int count = 0;

        for (GapChargeInfo gap : gaps) {
            // if we are greater than the minimum number of gaps * minimum time gap size
            count = (gap.getTimeGap() >= getNumIdleTimeGaps()*getMinIdleTimeGap()*60*1000) ? count + 1 : count;

        }
        return count;
    }

    /**
     * Retrieves from the DB the minimum number of required time gaps to determine a valid discharge rate.  The minimum
     * time gap to determine it is valid is defined by {@link Benefit#getMinIdleTimeGap()}.
     *
     * @return the minimum # of idle time gaps needed to get a valid discharge rate
     */
    private long getNumIdleTimeGaps() {
		// Same property as getMinNumberOfIdleGaps, without the recalibrate override.
		long numIdleGaps = 3;

		try {
            numIdleGaps = database.getPropertyDao().getLongValue("BATTERY_BENEFIT_MIN_NUM_IDLE_TIMES");
        } catch (PersistenceException ignored) {} // if it happens, we will just use the default value

		return numIdleGaps;
	}

    /**
     * 3 digit precision
     * @param number to round
     *
     * @return float
     */
	private float round(float number) {
		return round(number, 3);
	}

    /**
     * Generic round method for any number with a precision, rounding towards negative infinity
     *
     * @param number to round
     * @param precision number of decimal places
     *
     * @return float
     */
    public float round(float number, int precision) {
		// The float is widened to double before conversion, and ROUND_FLOOR goes toward negative
		// infinity: 1.2349 becomes 1.234 and -1.2341 becomes -1.235. The float result may not hold
		// the decimal exactly.
		BigDecimal bigDecimalNumber = BigDecimal.valueOf(number);
		bigDecimalNumber = bigDecimalNumber.setScale(precision, BigDecimal.ROUND_FLOOR);
		return bigDecimalNumber.floatValue();
	}

    /**
     * Returns the screen intervals with their start and end charge.  If the end time is 0 it is
     * set to the start time plus the terminate interval
     *
     * @param screenTerminateInterval - length in ms used for intervals without an end time
     *
     * @return the unordered time intervals for when screen is on
     */
	public List<ChargeInfo> getScreenTimes(long screenTerminateInterval) {
		List<ChargeInfo> chargeRates = new ArrayList<ChargeInfo>();
        Cursor cursor = null;
		try {
			// Only events starting at or after toTime and ending by fromTime are read. Open events
			// have endDate 0 and so pass the end filter. Rows come back in no specified order.
			String sql = "select startDate, endDate, startCharge, endCharge from Event where eventTypeId = " + screenId + " and startDate >= "+toTime+" and endDate <= "+fromTime;
            cursor = database.getDbHelper().rawQuery(sql);

            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop does
                // not run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long startDate = cursor.getLong(0);
                    Long endDate = cursor.getLong(1);

                    if (endDate != null && endDate == 0) {
                        // Open screen events get a fixed length so they still bound a gap.
                        endDate = startDate + screenTerminateInterval;
                    }

                    Integer startCharge = cursor.getInt(2);
                    Integer endCharge = cursor.getInt(3);

                    chargeRates.add(new ChargeInfo(startDate, endDate, startCharge.longValue(), endCharge.longValue()));
                    cursor.moveToNext();
                }
            }

		}finally {
            if(cursor != null) {
                cursor.close();
            }
		}

		return chargeRates;
	}

    /**
     * Returns the time gaps where the device is charging. Events without an end time are skipped
     * @return the time intervals for when the device is charging
     */
	public List<ChargeInfo> getChargeTimes() {
		List<ChargeInfo> chargeRates = new ArrayList<ChargeInfo>();
        Cursor cursor = null;
		try {
			// Open charging events (endDate 0) and charging that began before toTime are excluded,
			// so they never remove a gap.
			String sql = "select startDate, endDate from Event where eventTypeId = " + batteryId + " and startDate >= "+toTime+" and endDate <= "+fromTime+" and endDate <> 0";
            cursor = database.getDbHelper().rawQuery(sql);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long startDate = cursor.getLong(0);
                    Long endDate = cursor.getLong(1);

                    chargeRates.add(new ChargeInfo(startDate, endDate));
                    cursor.moveToNext();
                }
            }

		}finally {
            if(cursor != null) {
                cursor.close();
            }
		}

		return chargeRates;
	}

    /**
     * Determines if there is an event in the time (start & end) that is going to be used to go determine the discharge rate.
     * In other words are there any events that should be counted against any potential timeGap that is going to be used to calculate the battery discharge rate.
     *
     * @param startTime is the first time from which a result can be returned
     * @param endTime is the time before which a result can be returned
     * @param eventTypeID for the event
     *
     * @return true if there is such an event for the event, time and id
     */
	public boolean isBatteryEventInTimeGap(Long startTime, Long endTime, int eventTypeID) {
		boolean hasEvent = false;

		// True as soon as one completed event of that type lies fully inside [startTime, endTime].
		String sql = "select startDate, endDate from Event where eventTypeId = " + eventTypeID + " and startDate >= "+startTime+" and endDate <= "+endTime + " and endDate <> 0";

        Cursor cursor = null;
        try {
			cursor = database.getDbHelper().rawQuery(sql);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long startDate = cursor.getLong(0);
                    Long endDate = cursor.getLong(1);
                    if (startDate != null && endDate != null) hasEvent = true;



                    cursor.moveToNext();
                }
            }

		}finally {
            if(cursor != null) {
                cursor.close();
            }
		}

		return hasEvent;
	}

    /**
     * Returns the start times of the mobile data events with the given connection status, newest first.
     *
     * Only use times that are between toTime and fromTime.
     *
     * @return the start times of the mobile data events
     */
	private List<Long> getMobileConnectivityTimes(String connectStatus) {
        List<Long> times = new ArrayList<Long>();
        Cursor cursor = null;

		// Only the event start time matters, and both bounds are inclusive. Results come newest
		// first; that order is discarded when the times are merged into a TreeMap.
		String sql =
                "SELECT ie.startDate " +
                "FROM Event ie, EventType emd " +
                "where ie.eventTypeId = emd.id " +
                "AND emd.type = '"+AppEnums.EventType.MOBILE_DATA.name()+"' AND emd.detail = '"+ connectStatus + "'  " +
                "AND ie.startDate >= "+ toTime +" AND ie.startDate <= "+fromTime +" " +
                "ORDER BY ie.startDate DESC";

		try {
            cursor = database.getDbHelper().rawQuery(sql);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Long startDate = cursor.getLong(0);

                    if (startDate != null) {
                        times.add(startDate);
                    }

                    cursor.moveToNext();
                }
            }

		}finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return times;
	}

}
