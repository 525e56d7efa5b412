/*
 * Contract for string-keyed value storage with typed getters; every method may throw
 * PersistenceException.
 */
package com.solmero.consia.data;

import com.solmero.consia.data.exception.PersistenceException;

public interface KeyValueInterface {

	public String getValue(String key) throws PersistenceException;

	public void setValue(String key, String value) throws PersistenceException;

	public String getStringValue(String key) throws PersistenceException;

	public boolean getBooleanValue(String key) throws PersistenceException;

	/**
	 * The numeric getters also declare NumberFormatException, so callers should expect it when a
	 * stored value does not parse as the requested type.
	 */
	public int getIntValue(String key) throws NumberFormatException, PersistenceException;

	public long getLongValue(String key) throws NumberFormatException, PersistenceException;
	
	public float getFloatValue(String key) throws NumberFormatException, PersistenceException;
	
	public double getDoubleValue(String key) throws NumberFormatException, PersistenceException;
}
