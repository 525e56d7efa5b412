package com.solmero.consia.ml.predict;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.RandomForest;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryDrainAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Predicts battery drain by regressing percent lost per 10-minute step and feeding each prediction
 * back into the context for the next step.
 */
public class BatteryDrainPredict {
	
	private static final Logger logger = LoggerFactory.getLogger();	
	
	private PropertyManager pp = null;
	
	private List<Integer> attributesToRemove;
	
	/**
	 * In order to stabilize battery drain predictions, set the range of possible battery drain values in order to return a more accurate time
	 * to discharge.
	 */
	private static final double minBatteryDrain = 0.1; // the minimum battery drain allowed
	private static final double maxBatteryDrain = 3.0; // the maximum battery drain allowed
	
	private static final double minDeviationFromAvg = 2.0;
	private static final double maxDeviationFromAvg = 1.0;
	
	private static final double staticWeight = 0.1;
	private static final double predictionWeight = 0.9;

	public BatteryDrainPredict(PropertyManager p) {
		pp = p;
		BatteryDrainAttributeList a = new BatteryDrainAttributeList();

		attributesToRemove = new ArrayList<Integer>();
		attributesToRemove.add(a.getAttributeIndex("starttime"));
		attributesToRemove.add(a.getAttributeIndex("endtime"));
		attributesToRemove.add(a.getAttributeIndex("tz_offset"));
		attributesToRemove.add(a.getAttributeIndex("place_id"));
		attributesToRemove.add(a.getAttributeIndex("previous_battery_discharge"));
		attributesToRemove.add(a.getAttributeIndex("battery_discharge_estimate"));
		attributesToRemove.add(a.getAttributeIndex("battery_discharge_rate"));
		attributesToRemove.add(a.getAttributeIndex("mins_since_battery_charge"));
	}
	
	/**
	 * Calculate the amount of time it takes to deplete the battery to a certain value
	 * @param depletePercent Depletion value  in percent (100 == 100%)
	 * @param classifier
	 * @param t
	 * @return
	 */
	public long timeUntilBatteryAtPercent(int depletePercent, Classifier classifier, BatteryDrainAttributeList t, double globalDischargeRate) {
		logger.d("BatteryDrainPredict: timeUntilBatteryAtPercent: " + t.getAttributeValues() + "\t" + globalDischargeRate);
		// t2 is t itself, so t's times, battery percent and discharge fields stay advanced after
		// this call.
		BatteryDrainAttributeList t2 = t;
		long timeToDeplete = 0;
		double totalDischarge = 0.0;
		double rawBatteryDrain = 0;
		double batteryDrain = 0;
		
		// parseInt throws on a non-integer value, and nothing in this method catches it.
		int minsSinceLastCharge = Integer.parseInt(t2.getAttributeValues().get(15)); // index 15 is the mins_since_battery_charge attribute
		
		// Elapsed time is treated as at least one minute.
		if (minsSinceLastCharge == 0) minsSinceLastCharge = 1;
		
		double previousBatteryDischarge = Double.parseDouble(t2.getAttributeValues().get(14));
		// Example: 80% now, 60 minutes since charge and a rate of -0.2 per minute give an original
		// charge of 92.
		double batteryOriginal = calculateOriginalCharge(t2.getBatteryPercent(),  minsSinceLastCharge, t2.getBatteryDischargeRate());
		
		// When depletePercent is at or above the current percent, the loop never runs and 0 is
		// returned.
		double batteryDischargeRemaining = t2.getBatteryPercent() - depletePercent; 
		
		while (totalDischarge < batteryDischargeRemaining) {
			// classifier must be a RandomForest. For any other type the cast throws here, before
			// classify's own catch can act.
			rawBatteryDrain = classify((RandomForest) classifier, t2);
			
			if (rawBatteryDrain == -1) {
				logger.d("BatteryDrainPredict: timeUntilBatteryAtPercent error in predicting battery drain: -1 predicted");
				timeToDeplete = -1;
				break;
			}
			
			// limit the extent of the battery drain predicted
			if (rawBatteryDrain < minBatteryDrain) {
				batteryDrain = minBatteryDrain;
			} else if (rawBatteryDrain > maxBatteryDrain) {
				batteryDrain = maxBatteryDrain;
			} else { batteryDrain = rawBatteryDrain; }

			t2.setStartTime(t2.getStartTime() + 600000);
			t2.setEndTime(t2.getEndTime() + 600000);
			minsSinceLastCharge += 10;
			
			t2.setBatteryPercent(t2.getBatteryPercent() - batteryDrain);
			t2.setPreviousBatteryDischarge(batteryDrain);
			
			// The rate stays negative while draining. Example: (78 - 92) / 70 = -0.2, so the
			// estimate for the next step is -10 * -0.2 = 2.0.
			double dischargeRate = calculateDischargeRate(batteryOriginal, minsSinceLastCharge, t2.getBatteryPercent());
			t2.setBatteryDischargeRate(dischargeRate);
			t2.setBatteryDischargeEstimate(-10 * dischargeRate);		

			totalDischarge += batteryDrain;
			timeToDeplete += (600000); // to get offset of prediction since we predict 10 minutes ahead
			
			/*
			 * Make sure that we don't predict more than expected time once the
			 * battery shows significant discharge or until we've gone past its
			 * safe limit
			 */
			
			long maxTime = (60000L * (int) (batteryDischargeRemaining / -globalDischargeRate));
			// Bounds come from the global rate in percent per minute, negative while draining.
			// Example: 50% left at -0.5 gives maxTime 6,000,000 ms (100 minutes), and minTime is
			// half that.
			long minTime = (long) ((double) maxTime / 2);
			maxTime = (long) ((double) maxTime * (double) 1);
			
			// time to deplete the battery should be greater than the predicted global minimum
			if (totalDischarge >= batteryDischargeRemaining && timeToDeplete < minTime) {
				// A finished run shorter than minTime is raised to it; any run longer than maxTime
				// is cut to it.
				timeToDeplete = minTime;
			}
			// time to deplete the battery should be less than the predicted maximum
			if (timeToDeplete > maxTime) {
				timeToDeplete = maxTime;
			}
		}

		return timeToDeplete;
	}
	
	/**
	 * Calculate battery drain from starting point to a certain offset in milliseconds
	 * @param t starting point
	 * @param offsetms offset in milliseconds
	 * @param classifier 
	 * @return
	 */
	public double batteryDrain(Classifier classifier, long offsetms, BatteryDrainAttributeList t, double globalDischargeRate) {
		// The loop advances t2, not t.
		BatteryDrainAttributeList t2 = t.copy();
		int minsSinceLastCharge = Integer.parseInt(t2.getAttributeValues().get(15));
		
		double previousBatteryDischarge = Double.parseDouble(t2.getAttributeValues().get(14));
		double batteryOriginal = calculateOriginalCharge(t2.getBatteryPercent(),  minsSinceLastCharge, t2.getBatteryDischargeRate());

		double totalBatteryDrain = 0.0;
		long rollingOffset = 0;
		
		double batteryStart =  t2.getBatteryPercent();

		while (rollingOffset < offsetms) {
			double rawBatteryDrain = classify((RandomForest) classifier, t2);
			// A -1 from classify is returned straight away as the failure value.
			if (rawBatteryDrain == -1) return rawBatteryDrain;
			
			double batteryDrain = rawBatteryDrain;
			
			// limit the extent of the battery drain predicted
			if (batteryDrain < minBatteryDrain) {
				batteryDrain = minBatteryDrain;
			} else if (batteryDrain > maxBatteryDrain) {
				batteryDrain = maxBatteryDrain;
			}
			
			t2.setStartTime(t2.getStartTime() + 600000);
			t2.setEndTime(t2.getEndTime() + 600000);
			minsSinceLastCharge += 10;
			
			t2.setBatteryPercent(t2.getBatteryPercent() - batteryDrain);
			t2.setBatteryLevel(t2.getBatteryPercent()); // also update the batteryLevel attribute to match batteryPercent
			t2.setPreviousBatteryDischarge(batteryDrain);
			
			double dischargeRate = calculateDischargeRate(batteryOriginal, minsSinceLastCharge, t2.getBatteryPercent());
			t2.setBatteryDischargeRate(dischargeRate);
			t2.setBatteryDischargeEstimate(-10 * dischargeRate); // init discharge estimate based on 10 minute intervals
			
			totalBatteryDrain += batteryDrain;
			rollingOffset += 600000; // use the built-in 10 minute interval as our rolling offset step
			
			// Drain cannot exceed the starting percent.
			if (totalBatteryDrain > batteryStart) {
				totalBatteryDrain = batteryStart;
				break;
			}
		}
		
		// Long division cuts offsetms to whole minutes. Example: 60 minutes at -0.5 gives 30, so
		// the result is held between 15 and 30, both capped at batteryStart.
		double maxDrain = (double) (offsetms / 60000) * -globalDischargeRate;
		double highestAllowableDischarge = 1 * maxDrain;
		double lowestAllowableDischarge = (maxDrain / 2);
		
		if (highestAllowableDischarge > batteryStart) highestAllowableDischarge = batteryStart;
		if (lowestAllowableDischarge > batteryStart) lowestAllowableDischarge = batteryStart;

		if (totalBatteryDrain < lowestAllowableDischarge) { totalBatteryDrain = lowestAllowableDischarge; }
		if (totalBatteryDrain > highestAllowableDischarge) { totalBatteryDrain = highestAllowableDischarge; }
		
		return totalBatteryDrain;
	}
	
	/* determine the amount of battery drain until a certain offset in the future */
	@Deprecated
	public double batteryDrain(Classifier classifier, long offsetms, BatteryDrainAttributeList t, PlacePredict placePredict,
			Classifier placeClassifier1, Classifier placeClassifier2,
			PlaceMoveAttributeList placeMoveAttributeList,
			PlaceAttributeList placeAttribueList) {

		// Unlike the overload above, this moves t and both place lists in place.
		int minsSinceLastCharge = Integer.parseInt(t.getAttributeValues().get(15));
		double batteryOriginal = calculateOriginalCharge(t.getBatteryPercent(), minsSinceLastCharge, t.getBatteryDischargeRate());
		
		long starttime = Long.parseLong(t.getAttributeValues().get(0));
		
		double rawBatteryDrain;
		long rollingOffset = 0;

		double totalBatteryDrain = 0.0;
		
		double batteryStart = t.getBatteryPercent();

		while (rollingOffset < offsetms) {
			
			try {
				/*
				 * set our new start and end times
				 */
				t.setStartTime(t.getStartTime() + 600000);
				t.setEndTime(t.getEndTime() + 600000);
				
				// Times are advanced before classifying, so the first prediction is for the window
				// 10 minutes ahead.
				rawBatteryDrain = classify((RandomForest) classifier, t);
				
				if (rawBatteryDrain == -1) {
					return rawBatteryDrain;
				} 
				
				/*
				 * update battery values
				 */
				t.setBatteryPercent(t.getBatteryPercent() - rawBatteryDrain);
				t.setBatteryLevel(t.getBatteryPercent());
				t.setPreviousBatteryDischarge(rawBatteryDrain);
				
				if (totalBatteryDrain > batteryStart) {
					// we've exhausted/depleted the battery, cannot deplete further than battery's power
					totalBatteryDrain = batteryStart;
					break;
				}
				
				/*
				 * update battery discharge rate
				 */
				minsSinceLastCharge += 10;
				t.setMinsSinceBatteryCharge(minsSinceLastCharge);
				
				double dischargeRate = calculateDischargeRate(batteryOriginal, minsSinceLastCharge, t.getBatteryPercent());
				t.setBatteryDischargeRate(dischargeRate);
				t.setBatteryDischargeEstimate(-10 * dischargeRate); // init discharge estimate based on 10 minute intervals
				
				/*
				 * update total battery drain
				 */
				totalBatteryDrain += rawBatteryDrain;
				
				/*
				 * we are dynamically updating the place model during battery decay by placing the user in multiple places over time.
				 * we need to get the user's new location and auto-increment the location context of the user as the place prediction
				 * changes so that the battery value can be more accurately predicted
				 * PROCESS: 
				 * 		1. predict place for time formulated
				 *		2. increment time of built model attributes
				 *		3. if place != previousPlace, add place information to attributes (set places)
				 * 		4.    reset time in place (sp!). reset time in place last.
				 *		5. move on to next point in time for battery prediction
				 */
				
				String placeId = t.getPlaceId();
				
				/*
				 * get a prediction for the place at which the user would be 10 minutes after the start time
				 */				
				String predictedPlaceId = placePredict.predictPlace(starttime + 600000, placeClassifier1, placeClassifier2, placeMoveAttributeList, placeAttribueList);
				
				/*
				 * place has been successfully predicted. now determine within which place we are currently in the model from within previous predictions
				 */
				if (!placeId.equals(predictedPlaceId)) {
					/* set new place information */
					placeMoveAttributeList.setSecondLastPlaceId(placeMoveAttributeList.getLastPlaceId());
					// Second-last place fields are filled from the last-place fields before those
					// are overwritten below. Swapping the order would lose the old last place.
					placeMoveAttributeList.setMinsSpentInSecondLastPlace(placeMoveAttributeList.getMinsSpentInLastPlace());
					
					placeMoveAttributeList.setLastPlaceId(placeMoveAttributeList.getPlaceId());
					placeMoveAttributeList.setMinsSpentInLastPlace(placeMoveAttributeList.getMinsInPlace());
				
					/* set new place information */
					placeAttribueList.setSecondLastPlaceId(placeAttribueList.getLastPlaceId());
					placeAttribueList.setMinsSpentInSecondLastPlace(placeAttribueList.getMinsSpentInLastPlace());
					placeAttribueList.setLastPlaceId(placeMoveAttributeList.getPlaceId());
					placeAttribueList.setMinsSpentInLastPlace(placeAttribueList.getMinsInPlace());
					// Time in place restarts at the predicted place.
					placeAttribueList.setMinsInPlace(0);	
					
					/*
					 * set our new predicted place
					 */
					t.setPlaceId(predictedPlaceId);
				} 		
				
				/*
				 * increase offset
				 */
				rollingOffset += 600000;
				
				
				
			} catch (Exception e) {
				logger.e("BatteryDrainPredict:batteryDrain error " + e.getMessage(), e);
				// Any failure returns the drain summed so far rather than -1.
				return totalBatteryDrain;
			}
		}
		
		return totalBatteryDrain;
	}
	
	/**
	 * Extrapolates back to the charge at last charging: percent minus minutes times the rate,
	 * which is negative while draining.
	 */
	public double calculateOriginalCharge(double batteryPercent, double minsSinceLastCharge, double batteryDischargeRate) {
		return batteryPercent - (minsSinceLastCharge * batteryDischargeRate);
	}
	
	/**
	 * 
	 * @param originalCharge original charge percentage when the battery was last charged
	 * @param minsSinceLastCharge minutes elapsed since last charging
	 * @param batteryPercent current battery charge percentage
	 */
	public double calculateDischargeRate(double originalCharge, int minsSinceLastCharge, double batteryPercent) {
		// minsSinceLastCharge must not be 0. Callers in this class add 10 before calling.
		return (batteryPercent - originalCharge) / minsSinceLastCharge;
	}	

	/**
	 * The regression's class string is parsed as a number. Any failure, including a non-numeric
	 * class, returns -1.
	 */
	private double classify(RandomForest c, BatteryDrainAttributeList schedConAttribs) {
		List<String> values = AttributeList.removeAttributes(schedConAttribs
				.getAttributeValues(), attributesToRemove);

		double r;

		try {

			DataRecord record = new DataRecord();

			record.setAttributeValues(values);

			ProbResults result = c.regress(record);

			String mostLikely = result.getMostLikelyClass();

			r = Double.parseDouble(mostLikely);

		} catch (Exception e) {
			logger.e("BatteryDrainPredict: Error classifying battery drain " + e.getMessage(), e);
			logger.e("BatteryDrainPredict: attribute values: " + values.toString());
			return (-1);
		}
		return r;

	}
}
