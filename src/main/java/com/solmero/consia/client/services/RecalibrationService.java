package com.solmero.consia.client.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.recalibration.RecalibrateStatus;
import com.solmero.consia.app.common.recalibration.RecalibrationUtil;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.benefit.Benefit;
import com.solmero.consia.client.benefit.DischargeMode;
import com.solmero.consia.client.benefit.Result;
import com.solmero.consia.client.benefit.SavingMode;
import com.solmero.consia.client.benefit.Status;
import com.solmero.consia.client.events.compress.RawEventCompressor;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Service to recalibrate the battery benefit discharge rate and estimate the
 * resulting saving.
 */
public class RecalibrationService extends RoboWakefulIntentService {

	private static final Logger logger = LoggerFactory.getLogger();

	@Inject
	private RawEventCompressor rawEventCompressor;

	/**
	 * Constructor to set service thread name.
	 */
	public RecalibrationService() {
		super("RecalibrationService");
	}

	/**
	 * The outcome is reported through broadcastFinished. It is STOPPED_TIMEOUT past the window and
	 * STOPPED_ERROR on any exception. Otherwise it is SUCCESS with a rate, or SUCCESS_NO_SAVING,
	 * depending on the savings check.
	 */
	@Override
	public void doWakefulWork(Intent intent, long currentTime) {

		// Obtained before the try so the finally block can release it on every path through the
		// try.
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

		Benefit benefit = Benefit.getInstance().init(this, db);

		try {

			// get recalibration start and maximum duration to see if we should continue to recalibrate
			long recalibrateStartTime = db.getKeyValueDao().getLongValue("BATTERY_BENEFIT_RECALIBRATE_START_TIME");
			// The window is inclusive. With a start of 1000 and a maximum of 500, a run at
			// currentTime 1500 still recalibrates and one at 1501 times out.
			long maxRecalibrationDuration = db.getPropertyDao().getLongValue(
					"BATTERY_BENEFIT_MAX_RECALIBRATE_DURATION");

			// if we have not been recalibrating for too long, continue 
			if (currentTime <= (recalibrateStartTime + maxRecalibrationDuration)) {

				// compress raw events up to now
				rawEventCompressor.compressEventsAtInterval(System.currentTimeMillis());

				// now recalibrate battery discharge
				Result result = benefit.getDischargeRate(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE,
						recalibrateStartTime, currentTime);

				logger.d("Recalibrate discharge result: " + result);

				// if recalibrating was successful, estimate potential saving
				if (result.getStatus() == Status.SUCCESS) {
					// get any potential saving using the new discharge rate
					Result savings = benefit.getSavings(DischargeMode.BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE);

					logger.d("Savings result: " + savings);

					if (savings.getStatus() == Status.SUCCESS) {
						// got the estimated saving, lets make sure it is within our lower/upper limits
						if (savings.getValue() < 0) {
							// Only a negative savings value counts as a saving. The limits are
							// stored as strings, so a non-numeric property makes parseInt throw
							// and the run ends as STOPPED_ERROR.
							int recalibrateLowerLimit = Integer.parseInt(db
									.getPropertyDao().getStringValue("BATTERY_BENEFIT_SAVINGS_LOWER_LIMIT"));
							int recalibrateUpperLimit = Integer.parseInt(db
									.getPropertyDao().getStringValue("BATTERY_BENEFIT_SAVINGS_FIRST_UPPER_LIMIT"));
							int recalibrateSecondUpperLimit = Integer.parseInt(db
									.getPropertyDao().getStringValue("BATTERY_BENEFIT_SAVINGS_SECOND_UPPER_LIMIT"));
							// Example with lower 5, first upper 20 and second upper 30: a value of
							// -24.6 rounds to 25 and is reported as 20. A value of -3 or -31 gives
							// SUCCESS_NO_SAVING.
							int savingPercent = Math.round(Math.abs(savings.getValue()));
							if (savingPercent >= recalibrateLowerLimit && savingPercent <= recalibrateSecondUpperLimit) {
								// the saving is within limits, report it capped at the first upper limit
								int newDischargeRate = savingPercent;
								if (newDischargeRate > recalibrateUpperLimit) {
									newDischargeRate = recalibrateUpperLimit;
								}
								// The status is sent as its ordinal, so reordering the
								// RecalibrateStatus constants changes the codes every receiver
								// sees.
								broadcastFinished(RecalibrateStatus.SUCCESS.ordinal(), newDischargeRate);
							} else {
								logger.d("Found a recalibration rate: " + result.getValue() + " with saving of: "
										+ savings.getValue() + ". Saving is not within lower and upper limits.");
								broadcastFinished(RecalibrateStatus.SUCCESS_NO_SAVING.ordinal());
							}
						} else {
							logger.d("Found a recalibration rate: " + result.getValue() + " with saving of: "
									+ savings.getValue());
							broadcastFinished(RecalibrateStatus.SUCCESS_NO_SAVING.ordinal());
						}

					} else {
						logger.d("Found a recalibration rate: " + result.getValue()
								+ " but no saving, active rate: "
								+ db.getPropertyDao().getFloatValue("BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE"));
						broadcastFinished(RecalibrateStatus.SUCCESS_NO_SAVING.ordinal());
					}
				}
			} else {
				broadcastFinished(RecalibrateStatus.STOPPED_TIMEOUT.ordinal());
			}

		} catch (Exception e) {
			// Catches everything, including parse failures, so any error inside the try ends as
			// STOPPED_ERROR before the database is released.
			logger.e("RecalibrationService: error: " + e.getMessage(), e);
			broadcastFinished(RecalibrateStatus.STOPPED_ERROR.ordinal());
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}

	private void broadcastFinished(int resultCode) {
		RecalibrationUtil.finishRecalibration(getBaseContext(), resultCode);
	}

	private void broadcastFinished(int resultCode, int result) {
		RecalibrationUtil.finishRecalibration(getBaseContext(), resultCode, result);
	}

}
