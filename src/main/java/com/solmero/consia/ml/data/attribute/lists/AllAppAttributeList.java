/*
 * Specialises the app-prediction feature list under the relation name AllAppPrediction and gives
 * each instance a fresh, empty list of all class labels.
 */
package com.solmero.consia.ml.data.attribute.lists;

import com.solmero.consia.ml.data.attribute.Attribute;

import java.util.ArrayList;
import java.util.HashMap;

public class AllAppAttributeList extends AppAttributeList {
	
	private static final String ALL_APP_PREDICTION = "AllAppPrediction";
	
	public AllAppAttributeList(){
		this.setRelationName(ALL_APP_PREDICTION);
		this.allClassLabels = new ArrayList<>();
	}

	public AllAppAttributeList(long startTime, long endTime, String classLabel,
			String placeId, boolean placeWifi, boolean wifiConnected,
			int minsInPlace, int numGridsInPrior5Mins, int batteryPercent,
			boolean batteryCharging, int minsSincePhoneLastUsed,
			String networkType, String bluetoothConnectedDeviceName,
			boolean headsetConnected, String ringerMode, String lastAppUsed,
			int minsSinceLastAppUsed, String secondLastAppUsed,
			int minsSinceSecondLastAppUsed, int numPrevAppsInSession) {
		super(startTime, endTime, classLabel, placeId, placeWifi, wifiConnected,
				minsInPlace, numGridsInPrior5Mins, batteryPercent,
				batteryCharging, minsSincePhoneLastUsed, networkType,
				bluetoothConnectedDeviceName, headsetConnected, ringerMode, lastAppUsed,
				minsSinceLastAppUsed, secondLastAppUsed, minsSinceSecondLastAppUsed,
				numPrevAppsInSession);
		// Set after super(...) returns, so it overrides the AppPrediction name that the parent
		// constructor assigned.
		this.setRelationName(ALL_APP_PREDICTION);
		this.allClassLabels = new ArrayList<>();

		
	}

	/**
	 * Builds a fresh instance, then replaces the attribute list it declared with a new list
	 * holding this object's Attribute instances; the lists are separate but the Attribute objects
	 * are shared, and class labels and the value map are copied shallowly into new containers.
	 */
	@Override
	public AppAttributeList copy(){
		AllAppAttributeList copy = new AllAppAttributeList();
		copy.allClassLabels.addAll(this.allClassLabels);
		copy.attributes = new ArrayList<Attribute>();
		copy.attributes.addAll(this.attributes);
		copy.attributeValues = new HashMap<>();
		copy.attributeValues.putAll(this.attributeValues);
		copy.classLabel = this.classLabel;
		return copy;
		
		
	}
}
