/*
 * Holds one date-time pattern: day-month-year, a literal T, then 24-hour time.
 */
package com.solmero.consia.network.attribute;

public interface NetworkInterfaceConstants {
    String DATE_FORMAT = "dd-MM-yyyy'T'HH:mm:ss";
}
