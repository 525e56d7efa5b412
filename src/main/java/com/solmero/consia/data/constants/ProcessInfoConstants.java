/*
 * Column names for ProcessInfo; UID maps to userId, the same string AppInfoConstants.UID uses.
 */
package com.solmero.consia.data.constants;

/**
 * Constants for the ProcessInfo table.
 */
public interface ProcessInfoConstants {
    String ID = "id";
    String PID = "pid";
    String UID = "userId";
    String CAPTURE_DATE = "captureDate";
    String APP_INFO_ID = "appInfoId";

    String TABLE_NAME = "ProcessInfo";
}
