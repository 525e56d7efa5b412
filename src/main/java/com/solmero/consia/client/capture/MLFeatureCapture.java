/*
 * Declares how feature snapshots of the current device context are produced as attribute lists
 * over a time window, plus battery-state queries. FeatureCapturerImpl uses only
 * captureFeatureSample, captureAppFeatureData and capturePhoneonFeatureData.
 */
package com.solmero.consia.client.capture;

import com.solmero.consia.ml.data.attribute.lists.AppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryChargeAttributeList;
import com.solmero.consia.ml.data.attribute.lists.BatteryDrainAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PhoneOnAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceAttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;

/**
 * Denotes interfaces for feature capture based on on-phone current time.
 */
public interface MLFeatureCapture {

	/**
	 * Capture features of the current context.
	 */
	boolean captureFeatureSample();

	/**
	 * FeatureCapturerImpl passes the same timeNow for both arguments and stores the result's
	 * string form.
	 */
	AppAttributeList captureAppFeatureData(long appForegroundedTimeNow, long currentTime);

	PlaceAttributeList capturePlaceFeatureData(long timeNow, long columnId);

	/**
	 * handleScreenOn accepts a null result and then keeps the previously stored snapshot.
	 */
	PhoneOnAttributeList capturePhoneonFeatureData(long startTime, long endTime);

	PlaceMoveAttributeList capturePlaceMoveFeatureData(long startTime, long endTime);
	
	BatteryChargeAttributeList captureBatteryChargeFeatureData(long startTime, long endTime);
	
	BatteryDrainAttributeList captureBatteryDrainFeatureData(long startTime, long endTime);
	
	boolean isPhoneCharging();
	
	int getBatteryChargeType();
}
