/*
 * Defines a table name and two column name strings as interface constants.
 */
package com.solmero.consia.battery.app.data.constants.entities;

public interface AppRefreshStateEntityConstants {
     public static final String TABLE_NAME = "AppRefreshState";
	 public static final String COLUMN_PKG = "pkg";
     public static final String COLUMN_NAME = "name";

}
