package com.solmero.consia.data.constants;

/**
 * Constants for the POD table. Periods are given in seconds of the day, from 0 to 86399.
 *
 */
public interface PODConstants {
	String ID = "id";
	String START_TIME = "startTime";
	String END_TIME = "endTime";
	int MINIMUM_PERIOD = 0;
	/**
	 * 86399 = 24 × 3600 − 1, the last second of a day.
	 */
	int MAXIMUM_PERIOD = 86399;
	String TABLE_NAME = "POD";
}
