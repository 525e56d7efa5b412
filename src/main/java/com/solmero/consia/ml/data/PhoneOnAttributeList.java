/*
 * Defines the fixed attribute schema for the "PhoneOnPrediction" relation and fills an instance
 * with one observation of place, connectivity, battery and usage state. Both constructors register
 * the same fifteen attributes in the same order. Each attribute carries a boolean flag: true for
 * the identifiers and states, false for the minute, count and battery-percent values. The full
 * constructor also forwards start time, end time and class label to the superclass, then stores
 * each argument through inherited setters. copy() starts from the no-argument constructor and then
 * replaces its attribute list, value map and class label with copies of this instance's.
 */
package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneOnAttributeList extends AttributeList {
        
	public PhoneOnAttributeList(){
		setRelationName("PhoneOnPrediction");
		//String Nominal - input
		addAttribute("place_id", true);
		addAttribute("place_wifi", true);			
		
		//Numeric
		addAttribute("mins_in_place", false);
		
		//String Nominal
		addAttribute("wifi_connected", true);
		
		//Numeric
		addAttribute("num_grids_in_prior_5_mins", false);

		//Numeric
		addAttribute("battery_percent", false);
		
		//String Nominal
		addAttribute("battery_level", true);
		addAttribute("battery_charging", true);
		
		//Numeric 
		addAttribute("mins_since_phone_last_used", false);
		
		//Nominal + discreet
		addAttribute("network_type", true);
		addAttribute("bluetooth_connected_device_name", true);
		addAttribute("headset_connected", true);
		addAttribute("ringer_mode", true);
		
		addAttribute("last_app_used", true);
		
		addAttribute("mins_since_last_app_used", false);
	}
	
	/**
	 * Declaration order here must stay identical to the no-argument constructor so both build one
	 * relation. Values are stored only after every attribute is registered. setBattery receives
	 * the single battery int together with the charging flag.
	 */
	public PhoneOnAttributeList(long startTime, long endTime, String classLabel, String placeId,
			boolean isWifiPlace, boolean wifiConnected,
			int minsInPlace, int numGridsInPrior5Min, 
			int batteryLevel, boolean isCharging, int minsSincePhoneLastUsed, String networkType, String bluetoothConnectedDevice, boolean headsetConnected, String ringerMode, String lastAppUsed, int minsSinceLastAppUsed) {
		super(startTime, endTime, classLabel);
		
		setRelationName("PhoneOnPrediction");
		//String Nominal - input
		addAttribute("place_id", true);
		addAttribute("place_wifi", true);			
		
		//Numeric
		addAttribute("mins_in_place", false);
		
		//String Nominal
		addAttribute("wifi_connected", true);
		
		//Numeric
		addAttribute("num_grids_in_prior_5_mins", false);

		//Numeric
		addAttribute("battery_percent", false);
		
		//String Nominal
		addAttribute("battery_level", true);
		addAttribute("battery_charging", true);
		
		//Numeric 
		addAttribute("mins_since_phone_last_used", false);
		
		//Nominal + discreet
		addAttribute("network_type", true);
		addAttribute("bluetooth_connected_device_name", true);
		addAttribute("headset_connected", true);
		addAttribute("ringer_mode", true);
		
		addAttribute("last_app_used", true);
		
		addAttribute("mins_since_last_app_used", false);

		setPlaceId(placeId);
		setPlaceWifi(isWifiPlace);
		setMinsInPlace(minsInPlace);
		setWifiConnected(wifiConnected);
		setNumGridsInPrior5Mins(numGridsInPrior5Min);
		setBattery(batteryLevel,isCharging);
		setMinsSincePhoneLastUsed(minsSincePhoneLastUsed);
		setNetworkType(networkType);
		setBluetoothConnectedDevice(bluetoothConnectedDevice);
		setHeadsetConnected(headsetConnected);
		setRingerMode(ringerMode);
		setLastAppUsed(lastAppUsed);
		setMinsSinceLastAppUsed(minsSinceLastAppUsed);
	}
	
	@Override
	public PhoneOnAttributeList copy() {
		// The list and map are new, so adding or removing entries on the copy leaves this instance
		// untouched, but the entries themselves are shared references. Start and end time come
		// from the no-argument constructor, not from this instance.
		PhoneOnAttributeList c = new PhoneOnAttributeList();
		c.attributes = new ArrayList<>();
		c.attributes.addAll(this.attributes);
		c.attributeValues = new HashMap<>();
		c.attributeValues.putAll(this.attributeValues);
		c.classLabel = this.classLabel;
		return c;
	}

}
