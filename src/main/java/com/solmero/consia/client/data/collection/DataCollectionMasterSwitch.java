package com.solmero.consia.client.data.collection;

import android.content.Context;

/**
 * Provides a master switch for all data collection.
 */
public interface DataCollectionMasterSwitch {

	/**
	 * Turn off all data collection.
	 *
	 * @param context	The current Android context
	 * @return			true if operation succeeds, false otherwise
	 */
	boolean turnOff(Context context);

	/**
	 * Turn on all data collection.
	 *
	 * @param context	The current Android context
	 * @return			true if operation succeeds, false otherwise
	 */
	boolean turnOn(Context context);

	/**
	 * Returns true if data collection is enabled, otherwise false.
	 * 
	 * @return boolean
	 */
	boolean isDataCollectionEnabled();

    /**
     * Randomly decides whether to enable the upload of ML data, with a
     * probability defined by a sample seed.
     */

    boolean sampleMLDataUpload(Context context);

}
