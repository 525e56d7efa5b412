/*
 * Sends recalibration broadcasts. Each method builds an Intent with one action from
 * RecalibrationConstants, puts a RecalibrateStatus ordinal under the status key, and sends it
 * through the given Context. No state is kept between calls, so receivers must map the int back to
 * the enum by ordinal.
 */
package com.solmero.consia.app.common.recalibration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RecalibrationUtil {
	public static void startRecalibration(Context c) {
		Intent intent = new Intent(RecalibrationConstants.RECALIBRATION_INTENT_START);
    	Bundle mbundle = new Bundle();
    	mbundle.putInt(RecalibrationConstants.RECALIBRATION_STATUS, RecalibrateStatus.RUNNING.ordinal());
		intent.putExtras(mbundle);
    	c.sendBroadcast(intent);
	}
	
	public static void stopRecalibration(Context c) {
		stopRecalibration(c, false);
	}
	
	/**
	 * Sends the restart action, not the cancel one, with whatever status ordinal the caller
	 * passes.
	 */
	public static void cancelRecalibration(Context c, int statusOrdinal) {
		Intent intent = new Intent(RecalibrationConstants.RECALIBRATION_INTENT_RESTART);
    	Bundle bundle = new Bundle();
    	bundle.putInt(RecalibrationConstants.RECALIBRATION_STATUS, statusOrdinal);
		intent.putExtras(bundle);
    	c.sendBroadcast(intent);
	}
	
	public static void finishRecalibration(Context c, int statusOrdinal) {
		Intent intent = new Intent(RecalibrationConstants.RECALIBRATION_INTENT_FINISH);
    	Bundle bundle = new Bundle();
    	bundle.putInt(RecalibrationConstants.RECALIBRATION_STATUS, statusOrdinal);
		intent.putExtras(bundle);
    	c.sendBroadcast(intent);
	}
	
	public static void finishRecalibration(Context c, int statusOrdinal, int timeSaved) {
		Intent intent = new Intent(RecalibrationConstants.RECALIBRATION_INTENT_FINISH);
    	Bundle bundle = new Bundle();
    	bundle.putInt(RecalibrationConstants.RECALIBRATION_STATUS, statusOrdinal);
    	// Battery savings are attached only for SUCCESS; SUCCESS_NO_SAVING, for example, sends the
    	// status alone and timeSaved is dropped.
    	if (statusOrdinal == RecalibrateStatus.SUCCESS.ordinal()) {
    		bundle.putInt(RecalibrationConstants.BATTERY_SAVINGS, timeSaved);
    	}
		intent.putExtras(bundle);
    	c.sendBroadcast(intent);
	}
	
	public static void stopRecalibration(Context c, boolean sentFromHub) {
		Intent intent = new Intent(RecalibrationConstants.RECALIBRATION_INTENT_CANCEL);
    	Bundle bundle = new Bundle();
    	bundle.putInt(RecalibrationConstants.RECALIBRATION_STATUS, RecalibrateStatus.STOPPED_USER.ordinal());
    	// Lets receivers tell a cancel sent from the hub from a plain one; the one-argument
    	// overload always sends false.
    	bundle.putBoolean(RecalibrationConstants.RECALIBRATION_EXPLICIT_CANCEL, sentFromHub);
		intent.putExtras(bundle);
    	c.sendBroadcast(intent);
	}
}
