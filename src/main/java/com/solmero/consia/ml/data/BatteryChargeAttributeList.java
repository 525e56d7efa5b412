package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * A class that represents features related to a battery charge relation
 */

public class BatteryChargeAttributeList extends AttributeList {

	// initialize with the common attributes plus the battery charge attributes
	public BatteryChargeAttributeList() {
		// super() adds the nine time attributes first, so these three become columns 10 to 12.
		super();
		// set name and list of attributes
		setRelationName("BatteryChargePrediction");
		addAttribute("place_id", true);
		addAttribute("battery_percent", false);
		addAttribute("mins_since_battery_charge", false);
	}

	// calls the super constructor and sets the values within this object
	public BatteryChargeAttributeList(long startTime, long curCommonTime
	, String batteryStartStatus, String placeId, int batteryPercent
	, int minsSinceCharge) {
		// super sets the time values and the class label; the battery columns are then appended
		// after the time ones.
		super(startTime, curCommonTime, batteryStartStatus);
		setRelationName("BatteryChargePrediction");
		addAttribute("place_id", true);
		addAttribute("battery_percent", false);
		addAttribute("mins_since_battery_charge", false);
		setPlaceId(placeId);
		// Only battery_percent is set here, so battery_level is not stored.
		setBatteryPercent(batteryPercent);
		setMinsSinceBatteryCharge(minsSinceCharge);
	}

	// create a copy of this class
	public BatteryChargeAttributeList copy() {
		// The copy takes its relation name and class label list from the default constructor. The
		// attribute list and value map are new collections, but they hold the same Attribute
		// objects.
		BatteryChargeAttributeList att = new BatteryChargeAttributeList();
		att.attributes = new ArrayList<Attribute>();
		att.attributes.addAll(attributes);
		att.attributeValues = new HashMap<String, String>();
		att.attributeValues.putAll(attributeValues);
		att.classLabel = classLabel;
		return att;
	}
}
