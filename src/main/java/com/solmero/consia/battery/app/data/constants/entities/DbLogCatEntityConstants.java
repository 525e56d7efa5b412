package com.solmero.consia.battery.app.data.constants.entities;

// interface with constants related to log entity
public interface DbLogCatEntityConstants {
	// table name
	public static final String TABLE_NAME = "Log";
}
