/*
 * Key names for the app's key-value store, plus the -1L default that DefaultKeyValues seeds for
 * the last upload time.
 */
package com.solmero.snapdragon.app.data.stats;

public interface KeyValueConstants {
	public static final String SDA_LAST_DATA_UPLOAD_TIME = "SDA_LAST_DATA_UPLOAD_TIME";
	public static final long SDA_LAST_DATA_UPLOAD_TIME_DEFAULT = -1L;
	public static final String SDA_LAST_UPLOADED_EVENT_ID = "SDA_LAST_UPLOADED_EVENT_ID";
	public static final String SDA_UPDATE_WARN_UNTIL = "SDA_UPDATE_WARN_UNTIL";
	public static final String SDA_LAST_SERVICES_SCHEDULE_TIME = "SDA_LAST_SERVICES_SCHEDULE_TIME";
}
