/*
 * Holds the broadcast action strings and extra keys that RecalibrationUtil uses to announce a
 * recalibration starting, finishing, restarting or being cancelled.
 */
package com.solmero.consia.app.common.recalibration;

public interface RecalibrationConstants {
	public static final String RECALIBRATION_INTENT_START = "com.solmero.consia.intent.action.RECALIBRATION_START";
	public static final String RECALIBRATION_INTENT_FINISH = "com.solmero.consia.intent.action.RECALIBRATION_FINISH";
	public static final String RECALIBRATION_INTENT_RESTART = "com.solmero.consia.intent.action.RECALIBRATION_RESTART";
	public static final String RECALIBRATION_INTENT_CANCEL = "com.solmero.consia.intent.action.RECALIBRATION_CANCEL";
	/**
	 * Extra key whose value is a RecalibrateStatus ordinal, not the enum name.
	 */
	public static final String RECALIBRATION_STATUS = "RECALIBRATION_STATUS";
	public static final String BATTERY_SAVINGS = "BATTERY_SAVINGS";
	public static final String RECALIBRATION_EXPLICIT_CANCEL = "RECALIBRATION_EXPLICIT_CANCEL";
}
