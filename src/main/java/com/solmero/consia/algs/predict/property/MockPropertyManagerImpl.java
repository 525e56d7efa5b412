/*
 * Answers property lookups from an in-memory map and falls back to
 * AbstractPropertyDao.defaultProperties() for keys the map lacks. The typed getters all read
 * through getStringProperty and parse its result, returning -1 for numbers or false for booleans
 * when the value is null or empty.
 */
package com.solmero.consia.algs.predict.property;

import com.google.common.base.Strings;
import com.solmero.consia.data.jpa.AbstractPropertyDao;

import java.util.Collections;
import java.util.Map;

public class MockPropertyManagerImpl implements PropertyManager {

	private final Map<String, String> mockedProperties;
	
	public MockPropertyManagerImpl() {
		// With an empty map, every key falls through to the defaults.
		this( Collections.<String, String>emptyMap() );
	}
	
	public MockPropertyManagerImpl(final Map<String, String> mockedProperties) {
		this.mockedProperties = mockedProperties;
	}
	
	@Override
	public long getLongProperty(String key) {
		final String strValue = getStringProperty( key );
		// A non-numeric value makes Long.valueOf throw NumberFormatException instead of returning
		// -1.
		return Strings.isNullOrEmpty( strValue ) ? -1 : Long.valueOf( strValue );
	}

	@Override
	public String getStringProperty(String key) {
		// The containsKey test is used rather than a null check on get, so a key mapped to null
		// returns null instead of its default.
		return mockedProperties.containsKey( key ) 
					? mockedProperties.get( key ) 
					: (String) AbstractPropertyDao.defaultProperties().get( key );
	}

	@Override
	public boolean getBooleanProperty(String key) {
		final String strValue = getStringProperty( key );
		return Strings.isNullOrEmpty( strValue ) ? false : Boolean.valueOf( strValue );
	}

	@Override
	public int getIntProperty(String key) {
		final String strValue = getStringProperty( key );
		return Strings.isNullOrEmpty( strValue ) ? -1 : Integer.valueOf( strValue );
	}



}
