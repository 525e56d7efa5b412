/*
 * Holds only the LogApi table name; no column names are defined.
 */
package com.solmero.consia.data.constants;

public interface LogApiConstants {
    String TABLE_NAME = "LogApi";
}
