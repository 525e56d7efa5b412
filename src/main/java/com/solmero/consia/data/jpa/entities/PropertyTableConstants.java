/*
 * Shared table and column names matching the Property entity and its fields.
 */
package com.solmero.consia.data.jpa.entities;

public interface PropertyTableConstants {
	public String TABLE_NAME = "Property";

	public String NAME = "name";
	public String SERVERVALUE = "serverValue";
	public String USERVALUE = "userValue";
}
