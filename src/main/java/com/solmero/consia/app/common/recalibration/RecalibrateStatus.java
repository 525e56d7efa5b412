/*
 * Lists recalibration states; their ordinal values, not their names, travel as ints in broadcast
 * extras.
 */
package com.solmero.consia.app.common.recalibration;

public enum RecalibrateStatus {
	NOT_RUNNING,
	RUNNING,
	RUNNING_NO_RATE,
	STOPPED_TIMEOUT,
	STOPPED_USER,
	STOPPED_RESTART,
	STOPPED_ERROR,
	SUCCESS,
	SUCCESS_NO_SAVING
}
