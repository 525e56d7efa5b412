/*
 * Declares a key-value store for stats. Values are written as strings under a key and read back
 * either raw or converted to a number or boolean.
 */
package com.solmero.consia.data;

import com.solmero.consia.data.exception.PersistenceException;

public interface StatsInterface {
	public int update(String key, String val) throws Exception;

	public String getStringValue(String key) throws PersistenceException;

	/**
	 * The numeric getters declare NumberFormatException, which covers stored text that does not
	 * parse as the requested type.
	 */
	public double getDoubleValue(String key) throws NumberFormatException,
			PersistenceException;

	public long getLongValue(String key) throws NumberFormatException,
			PersistenceException;

	public float getFloatValue(String key) throws NumberFormatException,
			PersistenceException;

	public int getIntValue(String key) throws NumberFormatException,
			PersistenceException;

	public boolean getBooleanValue(String key) throws PersistenceException;
}
