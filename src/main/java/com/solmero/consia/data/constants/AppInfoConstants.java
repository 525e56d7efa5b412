package com.solmero.consia.data.constants;

/**
 * Constants for the AppInfo table.
 */
public interface AppInfoConstants {
    String ID = "id";
    /**
     * UID maps to the column userId, the same name ProcessInfoConstants.UID uses.
     */
    String UID = "userId";
    String CAPTURE_DATE = "captureDate";
    String TABLE_NAME = "AppInfo";
}
