/*
 * Classifies battery-charge attributes to get a charge-duration result. The constructor fixes
 * which attribute indexes to drop, and classify strips those values before building the record for
 * the classifier. A failed classification returns a placeholder result instead of throwing.
 */
package com.solmero.consia.ml.predict;

import com.google.common.collect.Lists;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryChargeAttributeList;

import java.util.List;

public class BatteryChargeDurationPredict {
	
	private static final Logger logger = LoggerFactory.getLogger();
	
	private List<Integer> batteryChargeAttributesToRemove;

	/**
	 * Drops the start and end timestamps, the timezone offset and the charge type from every
	 * record this instance classifies.
	 */
	public BatteryChargeDurationPredict() {
		BatteryChargeAttributeList a = new BatteryChargeAttributeList();
		
		batteryChargeAttributesToRemove = Lists.newArrayList();
		batteryChargeAttributesToRemove.add(a.getAttributeIndex("starttime"));
		batteryChargeAttributesToRemove.add(a.getAttributeIndex("endtime"));
		batteryChargeAttributesToRemove.add(a.getAttributeIndex("tz_offset"));
		batteryChargeAttributesToRemove.add(a.getAttributeIndex("battery_charge_type"));
	}
	
	public BatteryChargeDurationPredict(List<Integer> batteryChargeAttributesToRemove) {
		this.batteryChargeAttributesToRemove = batteryChargeAttributesToRemove;
	}
	
	public ProbResults classify(Classifier c, BatteryChargeAttributeList a) {
		// Attribute removal runs outside the try, so only failures in building the record or
		// classifying become the placeholder.
		List<String> values = AttributeList.removeAttributes(a.getAttributeValues(), batteryChargeAttributesToRemove);
		ProbResults r;
				
		try {
			DataRecord record = new DataRecord();
			record.setAttributeValues(values);
			
			r = c.classify(record);
		} catch (Exception e) {
			logger.e("BatteryChargePredict: Error classifying battery charge duration " + e.getMessage(), e);
			// Placeholder of class "-1" with probability 0; a null classifier also ends up here
			// through the caught exception.
			r = new ProbResults("-1", (double) 0);
		}
		
		return r;
		
	}

}
