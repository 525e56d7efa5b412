/*
 * Declares only one constant, the table name string for its entity.
 */
package com.solmero.consia.battery.app.data.constants.entities;

public interface BEConsiaApiLogEntityConstants {
	public static final String TABLE_NAME = "BEConsiaApiLog";
}
