package com.solmero.consia.data.dao.jpa;

import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

/**
 * Typed readers over property rows. Subclasses supply findById and get, and every single-value
 * read here goes through findById.
 */
public abstract class AbstractPropertyDao implements PropertyDao {

	/**
	 * Given the property's name, return a string value from the database
	 */
	public String getStringValue(String name) throws PersistenceException {
		// A missing row, a null value and an empty string all give null. Only a non-empty value is
		// returned, as its interned copy.
		String val = getValue(name);
		if (val != null && val.length() > 0) {
			return val.intern();
		} else {
			return null;
		}
	}

	/**
	 * Given the property's name, return a long value from the database
	 */
	public long getLongValue(String name) throws NumberFormatException,
			PersistenceException {
		String val = getValue(name);
		if (val != null && val.length() > 0) {
			return Long.parseLong(val);
		}
		// Absent or empty yields -1, so callers cannot tell it from a stored "-1".
		return -1L;
	}

	/**
	 * Given the property's name, return a double value from the database
	 */
	public double getDoubleValue(String name) throws NumberFormatException,
			PersistenceException {
		String val = getValue(name);
		if (val != null && val.length() > 0) {
			return Double.parseDouble(val);
		} else {
			return -1D;
		}
	}

	/**
	 * Given the property's name, return a float value from the database
	 */
	public float getFloatValue(String name) throws NumberFormatException,
			PersistenceException {
		String val = getValue(name);
		if (val != null && val.length() > 0) {
			return Float.parseFloat(val);
		} else {
			return -1F;
		}
	}

	/**
	 * Given the property's name, return a boolean value from the database
	 */
	public boolean getBooleanValue(String name) throws PersistenceException {
		String val = getValue(name);
		if (val != null && val.length() > 0) {
			// Surrounding whitespace is trimmed, so " true " reads as true. Any other text reads
			// as false.
			return Boolean.parseBoolean(val.trim());
		} else {
			return false;
		}
	}

	public <T extends Enum<T>> T getEnumValue(Class<T> enumType, String name,
			T defaultEnum) throws PersistenceException {
		String val = getValue(name);
		if (val != null) {
			try {
				if (val.length() > 0) {
					// Case and surrounding whitespace are ignored, so " high " maps to constant
					// HIGH. An unknown name falls through to defaultEnum.
					return (T) Enum.valueOf(enumType, val.trim().toUpperCase());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return defaultEnum;
	}

	public void dump(OutputStream out) throws IOException,
			PersistenceException {
		Collection<PropertyEntity> properties = get();
		Properties props = new Properties();
		for (PropertyEntity propertyEntity : properties) {
			// Rows with a null value are skipped, since Properties rejects null values.
			if (propertyEntity.getValue() != null) {
				props.setProperty(propertyEntity.getName(),
						propertyEntity.getValue());
			}

		}
		props.store(out, "Properties saved at: " + new Date());
	}

	/**
	 * Return the raw String value for the given property.
	 */
	private String getValue(String name) throws PersistenceException {
		PropertyEntity findById = findById(name);
		if (findById == null) {
			return null;
		} else {
			return findById.getValue();
		}
	}

}
