/*
 * Estimates how many minutes a battery charge lasts by stepping a time window in 10-minute
 * segments, forwards or backwards, and asking a yes/no classifier at each point whether the device
 * is charging. The constructor fixes the attribute indexes to strip before each classification,
 * and chargeTime and chargeTimeBackwards share one walk that differs only in step direction. The
 * attribute list passed in is mutated, so its start and end times are left moved by the steps
 * taken.
 */
package com.solmero.consia.ml.predict;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryChargeAttributeList;

import java.util.ArrayList;
import java.util.List;

public class BatteryChargePredict {

	private static final Logger logger = LoggerFactory.getLogger();
	
	private PropertyManager pp = null;
	private List<Integer> attributesToRemove;
	
	/**
	 * Caps the walk at 43,200,000 ms, which is at most 72 counted steps and a result of at most
	 * 720 minutes.
	 */
	private final static long MAX_CHARGE_DURATION = (12 * 60 * 60 * 1000); // 12 hours maximum charge time (in ms)
	
	BatteryDrainPredict batteryDrainPredict = new BatteryDrainPredict(pp);
	
	public BatteryChargePredict(PropertyManager p) {
		pp = p;
		BatteryChargeAttributeList a = new BatteryChargeAttributeList();

		attributesToRemove = new ArrayList<Integer>();
		attributesToRemove.add(a.getAttributeIndex("starttime"));
		attributesToRemove.add(a.getAttributeIndex("endtime"));
		attributesToRemove.add(a.getAttributeIndex("tz_offset"));
		attributesToRemove.add(a.getAttributeIndex("time_day_of_week"));
		attributesToRemove.add(a.getAttributeIndex("place_id"));
		attributesToRemove.add(a.getAttributeIndex("battery_percent"));
		attributesToRemove.add(a.getAttributeIndex("mins_since_battery_charge"));
		attributesToRemove.add(a.getAttributeIndex("battery_charge_type"));
	}
	
	/**
	 * Predicts battery charge time in the direction of the given segment
	 */
	private int chargeTimeMultiDirectional(Classifier c, BatteryChargeAttributeList a, long segment) {
		// Holds three consecutive step classifications, oldest first.
		boolean[] last3BatteryStates = new boolean[3];
		last3BatteryStates[0] = false;
		last3BatteryStates[1] = false;
		last3BatteryStates[2] = false;
		
		boolean check = true;
		
		long totalMs = 0;
		
		int classify_count = 0;
		
		while (check) {
			// The first pass classifies three points (now, one step on, two steps on); later
			// passes shift the window and classify only one new point.
			if (classify_count == 0) {
				// classify the first two segments
				last3BatteryStates[0] = classify(c, a);
				a.setStartTime(a.getStartTime() + segment);
				// The end is set from the already-moved start, so each window spans one segment
				// beyond its new start.
				a.setEndTime(a.getStartTime() + segment);
				
				last3BatteryStates[1] = classify(c, a);
			} else {
				// move on to next segment and we have one segment behind us
				last3BatteryStates[0] = last3BatteryStates[1];
				last3BatteryStates[1] = last3BatteryStates[2];
			}
			
			a.setStartTime(a.getStartTime() + segment);
			a.setEndTime(a.getStartTime() + segment);
			last3BatteryStates[2] = classify(c, a);
			
			// The first pass needs only the current point to be charging; after that two of three
			// must be positive, so one isolated negative is tolerated: yes,no,yes adds 10 minutes,
			// while no,no,yes stops the walk.
			if (classify_count == 0) {
				if (last3BatteryStates[0] == true) {
					totalMs += Math.abs(segment);
				} else {
					check = false;
				}
			} else {
				if (getNumPositives(last3BatteryStates) >= 2) {
					// user is charging battery since last iteration
					totalMs += Math.abs(segment);
				} else {
					// user stopped charging in the machine learning world
					check = false;
				}
			}
			classify_count++;
			
			if (totalMs >= MAX_CHARGE_DURATION) check = false;
		}
		
		// Converts accumulated milliseconds to whole minutes, so three counted steps (1,800,000
		// ms) return 30.
		return (totalMs > 0)?((int) (totalMs / (60 * 1000))):0;
		
	}
	
	private int getNumPositives(boolean[] values) {
		int count = 0;
		for (boolean entry : values) {
			if (entry) count++;
		}
		return count;
	}

	public int chargeTime(Classifier c, BatteryChargeAttributeList a) {
		return chargeTimeMultiDirectional(c, a, (10 * 60 * 1000));
	}
	
	public int chargeTimeBackwards(Classifier c, BatteryChargeAttributeList a, long endTime) {
		// Steps back 10 minutes at a time from the list's current start time.
		return chargeTimeMultiDirectional(c, a, -(10 * 60 * 1000));
	}
	
	private boolean classify(Classifier c, BatteryChargeAttributeList a) {
		List<String> values = AttributeList.removeAttributes(a.getAttributeValues(), attributesToRemove);
		boolean r = false;
		
		try {
			DataRecord record = new DataRecord();
			record.setAttributeValues(values);
			
			ProbResults result = c.classify(record);
			
			// Only an exact, case-sensitive "yes" label counts as charging; any exception,
			// including one from a null classifier, yields false.
			if (result.getMostLikelyClass().equals("yes")) {
				r = true;
			}
		} catch (Exception e) {
			logger.e("BatteryChargePredict: Error classifying battery charge " + e.getMessage(), e);
		}
		
		return r;
		
	}
	
}
