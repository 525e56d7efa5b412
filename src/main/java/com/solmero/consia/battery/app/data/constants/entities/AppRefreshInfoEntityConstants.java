/*
 * Defines a single constant, a table name string, and nothing else.
 */
package com.solmero.consia.battery.app.data.constants.entities;

public interface AppRefreshInfoEntityConstants {
    public static final String TABLE_NAME = "AppRefreshInfo";

}
