/*
 * Holds only the Log table name, with no column names.
 */
package com.solmero.consia.data.constants;

public interface LogConstants {
    String TABLE_NAME = "Log";
}
