/*
 * Table and column names for a name/value table, as shared constants.
 */
package com.solmero.consia.data.jpa.entities;

public interface KeyValueTableConstants {
	public String TABLE_NAME = "KeyValue";
	
	public String NAME = "name";
	public String VALUE = "value";
}
