/*
 * Computes the battery saving as the percentage by which a lower discharge rate undercuts the
 * active one, plus a difference in hours. It reads the three rates that Rate stores under its
 * DischargeMode names. The first entry point prefers the recalibrate rate over the ILM rate, while
 * the second uses the SavingMode it is given. A computed saving is persisted with a timestamp.
 */
package com.solmero.consia.client.benefit;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Date;

public class Saving {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * The Result stays FAIL with the NO_SAVINGS value unless a pair of usable rates is found. The
	 * database is released in finally when closeDb is set.
	 */
	public static Result getSavings(ConsiaDatabase dbReader, boolean closeDb) {

		float savings = ResultType.NO_SAVINGS.getResult();
		long currentTime = new Date().getTime();
		Result result = new Result(Status.FAIL, savings, "");

		try {
			float ilmDischargeRate = dbReader.getPropertyDao().getFloatValue(
					"BATTERY_BENEFIT_ILM_DISCHARGE_RATE");

			float activeDischargeRate = dbReader.getPropertyDao().getFloatValue(
					"BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE");

			float recalibrateDischargeRate = dbReader.getPropertyDao().getFloatValue(
					"BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE");

			// Only rates below the NO_DISCHARGE_RATE value count as computed, and a zero active
			// rate is excluded because it is the divisor.
			if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
					&& recalibrateDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
					&& activeDischargeRate != 0) {
				// For example, an active rate of 0.5 and a recalibrate rate of 0.4 give (0.1 /
				// 0.5) * 100 = 20 percent.
				savings = ((activeDischargeRate - recalibrateDischargeRate) / activeDischargeRate) * 100f;
				result.setSavingsHours(getSavingsHours(activeDischargeRate,
						recalibrateDischargeRate));
				result.setStatus(Status.SUCCESS);
			} else if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
					&& ilmDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
					&& activeDischargeRate != 0) {
				savings = ((activeDischargeRate - ilmDischargeRate) / activeDischargeRate) * 100f;
				result.setSavingsHours(getSavingsHours(activeDischargeRate, ilmDischargeRate));
				result.setStatus(Status.SUCCESS);
			} else {
				String message = "Unable to calculate savings with Active discharge rate: "
						+ activeDischargeRate + " ILM discharge rate: " + ilmDischargeRate
						+ " Recalibrate discharge rate: " + recalibrateDischargeRate;

				logger.d(message);
				result.setMessage(message);
			}

			// The rounded value is read back from result, so the stored string matches what is
			// returned.
			if (savings != ResultType.NO_SAVINGS.getResult()) {
				result.setValue(BenefitUtil.round(savings, 2));

				// Write the savings data
				dbReader.getPropertyDao().setUserValue("BATTERY_BENEFIT_SAVINGS",
						String.valueOf(result.getValue()));
				dbReader.getPropertyDao().setUserValue(
						"BATTERY_BENEFIT_SAVINGS_GENERATED_TIME",
						String.valueOf(new Date().getTime()));
			}
		} catch (PersistenceException e) {
		} finally {
			if (dbReader != null && closeDb) {
				try {
					dbReader.release();
				} catch (Exception e) {
				}
			}
		}
		logger.d("Battery benefit savings calculation took: "
				+ (new Date().getTime() - currentTime) + " ms");
		return result;
	}

	/**
	 * Like the other getSavings, but the comparison rate is chosen by mode, there is no fallback
	 * between modes, and no timing is logged.
	 */
	public static Result getSavings(ConsiaDatabase dbReader, SavingMode mode, boolean closeDb) {

		float savings = ResultType.NO_SAVINGS.getResult();
		Result result = new Result(Status.FAIL, savings, "");
		try {

			float ilmDischargeRate = dbReader.getPropertyDao().getFloatValue(
					"BATTERY_BENEFIT_ILM_DISCHARGE_RATE");

			float activeDischargeRate = dbReader.getPropertyDao().getFloatValue(
					"BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE");

			float recalibrateDischargeRate = dbReader.getPropertyDao().getFloatValue(
					"BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE");

			if (mode == SavingMode.BATTERY_BENEFIT_ILM_SAVING) {
				if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
						&& ilmDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
						&& activeDischargeRate != 0) {
					savings = ((activeDischargeRate - ilmDischargeRate) / activeDischargeRate) * 100f;
					result.setSavingsHours(getSavingsHours(activeDischargeRate, ilmDischargeRate));
					result.setStatus(Status.SUCCESS);
				} else {
					String message = "Unable to calculate savings with the Active discharge rate: "
							+ activeDischargeRate + " and ILM discharge rate: " + ilmDischargeRate;

					logger.d(message);
					result.setMessage(message);
				}
			} else if (mode == SavingMode.BATTERY_BENEFIT_RECALIBRATE_SAVING) {
				if (activeDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
						&& recalibrateDischargeRate < ResultType.NO_DISCHARGE_RATE.getResult()
						&& activeDischargeRate != 0) {
					savings = ((activeDischargeRate - recalibrateDischargeRate) / activeDischargeRate) * 100f;
					result.setSavingsHours(getSavingsHours(activeDischargeRate,
							recalibrateDischargeRate));
					result.setStatus(Status.SUCCESS);
				} else {
					String message = "Unable to calculate savings with the Active discharge rate: "
							+ activeDischargeRate + " and Recalibrate discharge rate: "
							+ recalibrateDischargeRate;

					logger.d(message);
					result.setMessage(message);
				}
			}

			if (savings != ResultType.NO_SAVINGS.getResult()) {
				// This overload rounds with 3 where the other uses 2, so the same rates can store
				// slightly different strings.
				result.setValue(BenefitUtil.round(savings, 3));

				// Write the savings data
				dbReader.getPropertyDao().setUserValue("BATTERY_BENEFIT_SAVINGS",
						String.valueOf(result.getValue()));
				dbReader.getPropertyDao().setUserValue(
						"BATTERY_BENEFIT_SAVINGS_GENERATED_TIME",
						String.valueOf(new Date().getTime()));

			}
		} catch (PersistenceException e) {
		} finally {
			if (dbReader != null && closeDb) {
				try {
					dbReader.release();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Each rate is converted to hours for 100 percent at that rate per minute, then hour1 minus
	 * hour2 is returned. For example, 0.5 and 0.4 give about 3.33 and 4.17. A hour stays UNDEFINED
	 * when its rate is NO_DISCHARGE_RATE or not positive.
	 */
	private static float getSavingsHours(float rate1, float rate2) {
		float undefined = ResultType.UNDEFINED.getResult();
		float hour1 = undefined;
		float hour2 = undefined;
		float savings = undefined;

		if (rate1 != ResultType.NO_DISCHARGE_RATE.getResult() && rate1 > 0) {
			hour1 = BenefitUtil.round((100 / ((float) rate1 * (float) 60)));
		}

		if (rate2 != ResultType.NO_DISCHARGE_RATE.getResult() && rate2 > 0) {
			hour2 = BenefitUtil.round((100 / ((float) rate2 * (float) 60)));
		}

		if (rate1 != ResultType.UNDEFINED.getResult() && rate2 != ResultType.UNDEFINED.getResult()) {
			savings = hour1 - hour2;
		}

		return savings;
	}
}
