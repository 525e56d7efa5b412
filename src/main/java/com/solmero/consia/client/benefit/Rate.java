/*
 * Computes a battery discharge rate for one DischargeMode over a time window and stores it as a
 * user property. It reads idle records from BenefitQuery, pairs consecutive records into idle
 * gaps, and keeps only gaps that are long enough and show enough battery drop. It then removes
 * gaps that overlap the last recalibration window, charging or mobile-data events, and checks that
 * enough gaps remain by count or by total length. The kept gaps' per-gap rates are averaged,
 * converted to hours for a full charge, and returned in a Result. The rate and the current mode
 * are written to the property table that Saving later reads.
 */
package com.solmero.consia.client.benefit;

import android.content.Context;

import com.solmero.consia.AppEnums;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Rate {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * dbReader must be non-null, since it is used before any null check. The Result starts as FAIL
	 * with the NO_DISCHARGE_RATE value and becomes SUCCESS only when the gap-count check passes.
	 * writeDischargeRate runs on every path, including failure. The database is released at the
	 * end only when closeDb is set.
	 */
	public static Result getDischargeRate(Context context, ConsiaDatabase dbReader,
			DischargeMode mode, Long fromTime, Long toTime, boolean closeDb) {

		float dischargeRate = ResultType.NO_DISCHARGE_RATE.getResult();
		long currentTime = new Date().getTime();
		Result result = new Result(Status.FAIL, dischargeRate, "");
		float dischargeHours = 0;
		float finalDischargeRate = 0;

		// The window start is adjusted per mode. For the ILM mode a null start becomes epoch 0, so
		// the whole history is used. For the active and recalibrate modes the start is raised to a
		// property-derived lower bound. Other modes keep it unchanged.
		fromTime = setToTime(dbReader, mode, fromTime, toTime);

		StringBuilder message = new StringBuilder();
		// The thresholds come from stored properties. The gap minimum is in minutes, and the
		// required number of gaps depends on the mode.
		long minBatteryDrop = BenefitProperty.getMinBatteryDrop(dbReader);
		long minIdleTimeGap = BenefitProperty.getMinIdleTimeGap(dbReader);
		long numIdleTimeGaps = BenefitProperty.getMinNumberOfIdleGaps(dbReader, mode);
		try {
			// Minimum gap in milliseconds; minIdleTimeGap stays in minutes for the messages
			long minIdleTimeGapMs = minIdleTimeGap * 60000L;

			// A missing BATTERY type only disables charge filtering, whereas a missing SCREEN
			// type, or missing both MOBILE_DATA types, stops the calculation.
			EventTypeEntity screenType = dbReader.getEventTypeDao().get(
					AppEnums.EventType.SCREEN.name(), "");

			EventTypeEntity batteryType = dbReader.getEventTypeDao().get(
					AppEnums.EventType.BATTERY.name(), "");

			EventTypeEntity mobileConnectedType = dbReader.getEventTypeDao().get(
					AppEnums.EventType.MOBILE_DATA.name(), AppEnums.ConnectionStatus.CONNECTED.name());

			EventTypeEntity mobileDisconnectedType = dbReader.getEventTypeDao().get(
					AppEnums.EventType.MOBILE_DATA.name(), AppEnums.ConnectionStatus.DISCONNECTED.name());

			if (screenType == null) {
				message.append("Unable to determine SCREEN Event Type ID, no discharge rate will be calculated");
				logger.d(message.toString());
			} else if (mobileConnectedType == null && mobileDisconnectedType == null) {
				message.append("Unable to determine MOBILE_DATA CONNECTED/DISCONNECTED Event Type IDs, no discharge rate will be calculated");
				logger.d(message.toString());
			} else {
				// Idle records for the window are fetched in order. Each adjacent pair of non-null
				// records later defines one candidate gap.
				List<IdleInfo> times = BenefitQuery.getIdleTimes(context, dbReader, fromTime,
						toTime, BenefitProperty.getScreenTerminateInterval(dbReader), mode);

				// As an example, a 30 minute minimum becomes 1,800,000 ms here, so only gaps at
				// least that long survive.
				List<GapIdleInfo> validTimes = getValidIdleTimeGaps(times, minIdleTimeGapMs,
						numIdleTimeGaps, minBatteryDrop);

				if (validTimes != null && validTimes.size() > 0) {
					// The recalibrate mode keeps its own window. Every other mode drops gaps that
					// fall in the last successful recalibration, but only when both stored bounds
					// are set, meaning not -1.
					if (mode != DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE) {
						// Filter out recalibrate idle times
						long recalibrateSuccessStartTime = dbReader.getPropertyDao().getLongValue(
								"BATTERY_BENEFIT_RECALIBRATE_SUCCESS_START_TIME");

						long recalibrateSuccessEndTime = dbReader.getPropertyDao().getLongValue(
								"BATTERY_BENEFIT_RECALIBRATE_SUCCESS_END_TIME");

						if (recalibrateSuccessStartTime != -1 && recalibrateSuccessEndTime != -1) {
							validTimes = BenefitFilters.filterOutRecalibrationTimes(validTimes,
									recalibrateSuccessStartTime, recalibrateSuccessEndTime);
						}
					}

					if (batteryType != null) {
						// Charge periods use the same window and screen terminate interval. Gaps
						// that contain charging are removed, since charging would hide the drain.
						List<IdleInfo> batteryTimes = BenefitQuery.getChargeTimes(dbReader,
								fromTime, toTime,
								BenefitProperty.getScreenTerminateInterval(dbReader));

						if (batteryTimes.size() > 0) {
							validTimes = BenefitFilters.filterBatteryEventsInGaps(validTimes,
									batteryTimes);
						}

					} else {
						logger.d("Unable to determine BATTERY ID, no battery event filtering will occur");
					}

					// Filter out mobile data events
					int sizeBeforeFilter = validTimes.size();
					// Mobile-data filtering is optional and controlled by a property.
					if (BenefitProperty.shouldFilterWithMobileData(dbReader)) {
						validTimes = BenefitFilters.filterMobileDataEventsInGaps(dbReader, fromTime,
								toTime, validTimes);
					}

					int numGapsAfterConnectionFiltering = validTimes.size();
					if (numGapsAfterConnectionFiltering > 0) {
						// This passes if there are enough gaps by count, or if the gaps are fewer
						// but their total length covers the required total duration.
						if (validNumberOfIdleTimeGaps(dbReader, mode, validTimes)) {
							// The rate is the mean of the per-gap rates. Hours are 100 divided by
							// 60 times the rate: for example, 0.5 %/min gives 100/30, about 3.33
							// hours.
							dischargeRate = getDischargeRate(validTimes);
							dischargeHours = getDischargeHours(dischargeRate);
							message.append("There are valid idle time gaps: " + validTimes.size()
									+ " which in total duration are greater than the minimum"
									+ " duration of: " + (minIdleTimeGap * numIdleTimeGaps)
									+ " (mins) with the minimum battery discharge rate drop of: "
									+ BenefitProperty.getMinBatteryDrop(dbReader) + " %/min. ");

							message.append("The total amount of idle time is: "
									+ getTotalIdleTime(validTimes) + " minutes. ");

							message.append("The total amount of time connected to mobile data: "
									+ getTotalMobileConnectedTime(validTimes) + " minutes");

							result.setStatus(Status.SUCCESS);
						} else {

							message.append("There are valid idle time gaps of duration: "
									+ minIdleTimeGap + " (mins)" + " but there are: "
									+ validTimes.size()
									+ " which is less than the minimum number: "
									+ numIdleTimeGaps
									+ " or an idle time gap duration of: "
									+ (minIdleTimeGap * numIdleTimeGaps)
									+ " (mins) with the minimum battery discharge rate drop of: "
									+ minBatteryDrop + " %/min. There were: " + sizeBeforeFilter
									+ " valid time gaps before mobile data connection event filtering.");

							logger.d(message.toString());
							// On this path dischargeRate keeps its initial NO_DISCHARGE_RATE
							// value, so writeDischargeRate stores only the mode.
							dischargeHours = 0;

						}
					} else {
						message.append("There are no valid idle time gaps with mobile connection events after filtering out with the charging and mobile data connection event information, which are at least: "
								+ minIdleTimeGap
								+ " (mins) long"
								+ " or "
								+ (numIdleTimeGaps * minIdleTimeGap)
								+ " (mins) long in total with the minimum battery discharge rate drop of: "
								+ minBatteryDrop + " %/min. ");
						logger.d(message.toString());
						dischargeHours = 0;
					}

				} else {
					message.append("There are no valid idle time gaps, which are at least: "
							+ minIdleTimeGap + " (mins) long" + " or at least "
							+ (numIdleTimeGaps * minIdleTimeGap)
							+ " (mins) long in total with the minimum battery discharge rate drop of: "
							+ minBatteryDrop + " %/min. ");
					logger.d(message.toString());
				}
			}
		} catch (PersistenceException e) {
			// A lookup failure leaves the rate at NO_DISCHARGE_RATE and the message possibly
			// empty, but the result is still built and returned below.
			logger.e("Exception generated retrieving SCREEN, MOBILE_DATA or BATTERY event type IDs",
					e);
		}
		// The rounded value is the one both returned and persisted, so callers and stored
		// properties agree.
		finalDischargeRate = BenefitUtil.round(dischargeRate);
		result.setValue(finalDischargeRate);
		result.setMessage(message.toString());
		result.setFromTime(toTime);
		result.setToTime(fromTime);
		result.setDischargeHours(dischargeHours);
		writeDischargeRate(dbReader, mode, finalDischargeRate);

		// Errors from release are ignored, so they cannot replace the computed result.
		if (dbReader != null && closeDb) {
			try {
				dbReader.release();
			} catch (Exception e) {
			}
		}

		logger.d("Battery benefit rate calculation for mode: " + mode + " took: "
				+ (System.currentTimeMillis() - currentTime) + " ms");
		return result;
	}

	/**
	 * Returns the adjusted window start; toTime is only an input to the property lookups. Example
	 * for the active mode: if the bound is 5000, a start of 1000 becomes 5000, while a start of
	 * 9000 is kept.
	 */
	private static Long setToTime(ConsiaDatabase database, DischargeMode mode, Long fromTime,
			Long toTime) {
		// ILM DISCHARGE RATES
		if (mode.equals(DischargeMode.BATTERY_BENEFIT_ILM_DISCHARGE_RATE)) {
			if (fromTime == null) {
				fromTime = new Date(0).getTime();
			}
		} else if (mode.equals(DischargeMode.BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE)) {
			// ACTIVE DISCHARGE RATES
			Long activeRateEndToTime = BenefitProperty.getMaxToTime(database, toTime);
			if (fromTime != null) {
				if (fromTime < activeRateEndToTime) {
					fromTime = activeRateEndToTime;
				}
			} else {
				fromTime = activeRateEndToTime;
			}
		} else if (mode.equals(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE)) {
			// RECALIBRATE DISCHARGE RATES
			if (fromTime != null) {
				Long recalibrateEndToTime = BenefitProperty.getMaxTimeToGoBackInMs(database, toTime);
				if (fromTime < recalibrateEndToTime) {
					fromTime = recalibrateEndToTime;
				}
			} else {
				fromTime = BenefitProperty.getMaxTimeToGoBackInMs(database, toTime);
			}
		}
		return fromTime;
	}

	/**
	 * Returns the gap with the largest battery drop. On ties the first one wins. It returns null
	 * for an empty list or a list of only nulls.
	 */
	private static GapIdleInfo getMaxValues(List<GapIdleInfo> idleTimes) {
		GapIdleInfo info = null;
		Long batteryDrop = -1L;

		for (GapIdleInfo t : idleTimes) {
			if (t != null && t.getBatteryDrop() > batteryDrop) {
				batteryDrop = t.getBatteryDrop();
				info = t;
			}
		}
		return info;
	}

	/**
	 * Arithmetic mean of the per-gap rates. For example, rates 0.2 and 0.4 give 0.3. The caller
	 * only calls this after checking that the list is non-empty, which avoids dividing by zero.
	 */
	private static float getDischargeRate(List<GapIdleInfo> idleTimes) {

		float insufficientData = ResultType.NO_DISCHARGE_RATE_INSUFFICIENT_DATA.getResult();

		float dischargeRate = 0;
		for (GapIdleInfo t : idleTimes) {
			dischargeRate += t.getBatteryDischargeRate();
		}

		dischargeRate = dischargeRate / idleTimes.size();

		return dischargeRate;
	}

	/**
	 * Returns UNDEFINED for the NO_DISCHARGE_RATE value or a zero rate. Both cases must be
	 * excluded before dividing.
	 */
	private static float getDischargeHours(float dischargeRate) {
		float undefined = ResultType.UNDEFINED.getResult();
		if (dischargeRate != ResultType.NO_DISCHARGE_RATE.getResult()
				&& dischargeRate != 0) {
			return BenefitUtil.round((100 / ((float) 60 * dischargeRate)));
		}
		return undefined;
	}

	/**
	 * Gap lengths are summed in ms and then divided once into whole minutes. For example, 90,000
	 * ms plus 60,000 ms gives 2 minutes.
	 */
	private static long getTotalIdleTime(List<GapIdleInfo> rates) {
		long total = 0;
		for (GapIdleInfo t : rates) {
			if (t != null) {
				total += t.getTimeGap();
			}
		}
		return total / 60000L;
	}

	/**
	 * Gaps without a connection span add nothing. The total is truncated to whole minutes like the
	 * idle total.
	 */
	private static long getTotalMobileConnectedTime(List<GapIdleInfo> rates) {
		long total = 0;
		for (GapIdleInfo t : rates) {
			if (t != null && t.getConnectionSpan() != null) {
				total += (t.getConnectionSpan().getEndTime() - t.getConnectionSpan().getStartTime());
			}
		}
		return total / 60000L;
	}

	/**
	 * The first non-null record only seeds prev. Each later non-null record is paired with the
	 * previous non-null one, so null entries are skipped. A null list yields an empty result.
	 */
	private static List<GapIdleInfo> getValidIdleTimeGaps(List<IdleInfo> times,
			long idleTimeDuration, long numGaps, long minBatteryDrop) {

		List<GapIdleInfo> gapValidTimes = new ArrayList<GapIdleInfo>();

		boolean first = false;
		IdleInfo prev = null;
		IdleInfo next = null;
		if (times != null) {
			for (IdleInfo t : times) {
				if (t != null) {
					if (first == false) {
						first = true;
						prev = t;
						continue;
					} else {
						next = t;
					}
					addToValidTimes(gapValidTimes, prev, next, idleTimeDuration, numGaps,
							minBatteryDrop);
					prev = next;
				} else {
					next = t;
				}
			}
		}

		return gapValidTimes;
	}

	/**
	 * The gap is current start minus prev end, and the drop is prev end charge minus current start
	 * charge. For example, prev ends at 80 and current starts 40 minutes later at 76: with a 30
	 * minute minimum and a minimum drop of 1, the gap is kept with a drop of 4.
	 */
	private static void addToValidTimes(List<GapIdleInfo> validTimes, IdleInfo prev,
			IdleInfo current, long idleTimeDuration, long numGaps, long minBatteryDrop) {
		if (prev != null && current != null) {
			// Check for idle time gap
			Long idleTimeGap = current.getStartTime() - prev.getEndTime();
			Long batteryDrop = prev.getEndCharge() - current.getStartCharge();

			// The records must not overlap, and both charge readings must be positive; otherwise
			// the pair is ignored.
			if ((prev.getEndTime() <= current.getStartTime())
					&& (prev.getEndCharge() > 0 && current.getStartCharge() > 0)) {
				if (idleTimeGap >= idleTimeDuration && batteryDrop >= minBatteryDrop) {
					validTimes.add(new GapIdleInfo(prev, current, prev.getEndTime(), current
							.getStartTime(), idleTimeGap, batteryDrop));
				}
			}
		}
	}

	/**
	 * True when the drop per minute is at most 0.2. For example, 600,000 ms (10 minutes) with a
	 * drop of 2 gives 0.2, which is true. A zero span gives Infinity or NaN, both of which make
	 * this false.
	 */
	private static boolean isAcceptableDischarge(Long timeSpan, Long batteryDrop) {
		float mins = (float) timeSpan / 60000.0F;
		if ((float) (batteryDrop / (float) mins) <= .2) {
			return true;
		}
		return false;
	}

	/**
	 * The recalibrate mode needs only one gap. Otherwise the count comes from the property, and a
	 * shortfall can be made up by total gap length.
	 */
	private static boolean validNumberOfIdleTimeGaps(ConsiaDatabase dbReader, DischargeMode mode,
			List<GapIdleInfo> validTimes) {
		long numGaps = BenefitProperty.getNumIdleTimeGaps(dbReader);
		long idleTimeDuration = BenefitProperty.getMinIdleTimeGap(dbReader);
		if (mode.equals(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE)) {
			numGaps = 1;
		}

		return validTimes.size() >= numGaps
				|| greaterThanTotalGapTime(validTimes, numGaps, idleTimeDuration);
	}

	/**
	 * This only applies when the count falls short, and converts minutes to ms. For example, 3
	 * gaps of 30 minutes require 5,400,000 ms, so two 50 minute gaps (6,000,000 ms) are enough.
	 */
	private static boolean greaterThanTotalGapTime(List<GapIdleInfo> validTimes, long numGaps,
			long idleTimeDuration) {
		if (validTimes.size() < numGaps) {
			long total = 0;
			for (GapIdleInfo t : validTimes) {
				if (t != null) {
					total += t.getTimeGap();
				}
			}

			if (total >= (numGaps * idleTimeDuration * 60000L)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The rate is stored under the mode's enum name, together with a generation timestamp, only
	 * when it is a real rate. The current mode code is stored every time. Persistence errors are
	 * logged rather than thrown.
	 */
	private static void writeDischargeRate(ConsiaDatabase dbReader, DischargeMode mode,
			float dischargeRate) {
		try {
			if (dischargeRate != ResultType.NO_DISCHARGE_RATE.getResult()) {
				dbReader.getPropertyDao().setUserValue(mode.name(),
						String.valueOf(BenefitUtil.round(dischargeRate)));

				dbReader.getPropertyDao().setUserValue(
						"BATTERY_BENEFIT_DISCHARGE_RATE_GENERATED_TIME",
						String.valueOf(new Date().getTime()));
			}

			dbReader.getPropertyDao().setUserValue("BATTERY_BENEFIT_CURRENT_MODE",
					String.valueOf(mode.getMode()));

		} catch (PersistenceException e) {
			logger.e("Error persisting the battery discharge rate properties with error: "
					+ e.getMessage(), e);
		}
	}
}
