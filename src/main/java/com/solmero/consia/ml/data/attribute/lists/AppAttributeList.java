/*
 * Declares the fixed set of eighteen app-prediction features under the relation name
 * AppPrediction, in one fixed order, and can fill them from constructor arguments. Both
 * constructors declare the same names in the same order, so their instances line up. copy() builds
 * on the no-argument form and then swaps in its own attribute list.
 */
package com.solmero.consia.ml.data.attribute.lists;

import static com.solmero.consia.ml.data.attribute.AttributeConstants.*;

import com.solmero.consia.ml.data.attribute.Attribute;

import java.util.ArrayList;
import java.util.HashMap;

public class AppAttributeList extends AttributeList{

	public AppAttributeList() {
		this.setRelationName("AppPrediction");
		   // The boolean is true exactly for the features filled from String or boolean arguments,
		   // plus BATTERY_LEVEL, and false for those filled from int arguments.
		   addAttribute(PLACE_ID, true);
		   addAttribute(PLACE_WIFI, true);
		   addAttribute(MINS_IN_PLACE, false);
		   addAttribute(WIFI_CONNECTED, true);
		   addAttribute(NUM_GRIDS_IN_PRIOR_5_MINS, false);
		   addAttribute(BATTERY_PERCENT, false);
		   addAttribute(BATTERY_LEVEL, true);
		   addAttribute(BATTERY_CHARGING, true);
		   addAttribute(MINS_SINCE_PHONE_LAST_USED, false);
		   addAttribute(NETWORK_TYPE, true);
		   addAttribute(BLUETOOTH_CONNECTED_DEVICE_NAME, true);
		   addAttribute(HEADSET_CONNECTED, true);
		   addAttribute(RINGER_MODE, true);
		   addAttribute(LAST_USED_APP, true);
		   addAttribute(MINS_SINCE_LAST_APP_USED, false);
		   addAttribute(SECOND_LAST_APP_USED, true);
		   addAttribute(MINS_SINCE_SECOND_LAST_APP_USED, false);
		   addAttribute(NUM_PREVIOUS_APPS_IN_CURRENT_SESSION, false);
		   
	}

	public AppAttributeList(long startTime, long endTime, String classLabel,
			String placeId, boolean placeWifi, boolean wifiConnected,
			int minsInPlace, int numGridsInPrior5Mins, int batteryPercent,
			boolean batteryCharging, int minsSincePhoneLastUsed,
			String networkType, String bluetoothConnectedDeviceName,
			boolean headsetConnected, String ringerMode, String lastAppUsed,
			int minsSinceLastAppUsed, String secondLastAppUsed,
			int minsSinceSecondLastAppUsed, int numPrevAppsInSession) {
		// Start time, end time and class label go to the parent constructor; the remaining
		// arguments are set only after every attribute has been declared.
		super(startTime, endTime, classLabel);
		this.setRelationName("AppPrediction");
		   addAttribute(PLACE_ID, true);
		   addAttribute(PLACE_WIFI, true);
		   addAttribute(MINS_IN_PLACE, false);
		   addAttribute(WIFI_CONNECTED, true);
		   addAttribute(NUM_GRIDS_IN_PRIOR_5_MINS, false);
		   addAttribute(BATTERY_PERCENT, false);
		   addAttribute(BATTERY_LEVEL, true);
		   addAttribute(BATTERY_CHARGING, true);
		   addAttribute(MINS_SINCE_PHONE_LAST_USED, false);
		   addAttribute(NETWORK_TYPE, true);
		   addAttribute(BLUETOOTH_CONNECTED_DEVICE_NAME, true);
		   addAttribute(HEADSET_CONNECTED, true);
		   addAttribute(RINGER_MODE, true);
		   addAttribute(LAST_USED_APP, true);
		   addAttribute(MINS_SINCE_LAST_APP_USED, false);
		   addAttribute(SECOND_LAST_APP_USED, true);
		   addAttribute(MINS_SINCE_SECOND_LAST_APP_USED, false);
		   addAttribute(NUM_PREVIOUS_APPS_IN_CURRENT_SESSION, false);
		   
		   this.setPlaceId(placeId);
		   this.setPlaceWifi(placeWifi);
		   this.setMinsInPlace(minsInPlace);
		   this.setWifiConnected(wifiConnected);
		   this.setNumGridsInPrior5Mins(numGridsInPrior5Mins);
		   // One call takes both battery arguments; BATTERY_LEVEL has no argument of its own.
		   this.setBattery(batteryPercent, batteryCharging);
		   this.setMinsSincePhoneLastUsed(minsSincePhoneLastUsed);
		   this.setNetworkType(networkType);
		   this.setBluetoothConnectedDevice(bluetoothConnectedDeviceName);
		   this.setHeadsetConnected(headsetConnected);
		   this.setRingerMode(ringerMode);
		   this.setLastAppUsed(lastAppUsed);
		   this.setMinsSinceLastAppUsed(minsSinceLastAppUsed);
		   this.setSecondLastAppUsed(secondLastAppUsed);
		   this.setMinsSinceSecondLastAppUsed(minsSinceSecondLastAppUsed);
		   this.setNumPrevAppsInSession(numPrevAppsInSession);
		   
	}
	
	/**
	 * The new instance's declared attributes are replaced by a new list holding this object's
	 * Attribute instances, so adding to either list leaves the other alone while the Attribute
	 * objects stay shared; the value map is a shallow copy, and AllAppAttributeList overrides this
	 * method to carry its class labels too.
	 */
	public AppAttributeList copy(){
		AppAttributeList copy = new AppAttributeList();
		copy.attributes = new ArrayList<Attribute>();
		copy.attributes.addAll(this.attributes);
		copy.attributeValues = new HashMap<>();
		copy.attributeValues.putAll(this.attributeValues);
		copy.classLabel = this.classLabel;
		return copy;
		
		
	}
}
