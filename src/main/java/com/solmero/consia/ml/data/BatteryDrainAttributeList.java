package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * A class that represents features related to a battery drain relation
 */

public class BatteryDrainAttributeList extends AttributeList {

	// initialize with the common attributes plus the battery drain attributes
	public BatteryDrainAttributeList() {
		// super() adds the nine time attributes first, so these six become columns 10 to 15.
		super();
		// set name and list of attributes
		setRelationName("BatteryDrainPrediction");
		addAttribute("place_id", true);
		addAttribute("battery_percent", false);
		addAttribute("previous_battery_discharge", false);
		addAttribute("battery_discharge_estimate", false);
		addAttribute("battery_discharge_rate", false);
		addAttribute("mins_since_battery_charge", false);
	}

	// calls the super constructor and sets the values within this object
	public BatteryDrainAttributeList(long startTime, long curCommonTime
	, String batteryStartStatus, String placeId, int batteryPercent
	, int previousBatteryDischarge, double batteryDrainEstimate
	, double batteryDischargeRate, int minsSinceBatteryCharge) {
		// super sets the time values and the class label before the drain columns are appended.
		super(startTime, curCommonTime, batteryStartStatus);
		setRelationName("BatteryDrainPrediction");
		addAttribute("place_id", true);
		addAttribute("battery_percent", false);
		addAttribute("previous_battery_discharge", false);
		addAttribute("battery_discharge_estimate", false);
		addAttribute("battery_discharge_rate", false);
		addAttribute("mins_since_battery_charge", false);
		setPlaceId(placeId);
		setBatteryPercent(batteryPercent);
		// The int is widened to double, so 3 is stored as "3.0".
		setPreviousBatteryDischarge(previousBatteryDischarge);
		setBatteryDischargeEstimate(batteryDrainEstimate);
		setBatteryDischargeRate(batteryDischargeRate);
		setMinsSinceBatteryCharge(minsSinceBatteryCharge);
	}

	// create a copy of this class
	public BatteryDrainAttributeList copy() {
		BatteryDrainAttributeList att = new BatteryDrainAttributeList();
		att.attributes = new ArrayList<Attribute>();
		att.attributes.addAll(attributes);
		att.attributeValues = new HashMap<String, String>();
		att.attributeValues.putAll(attributeValues);
		att.classLabel = classLabel;
		return att;
	}
}
