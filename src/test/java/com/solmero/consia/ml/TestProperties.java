package com.solmero.consia.ml;

import com.solmero.consia.algs.predict.property.PropertyManager;

import java.io.IOException;
import java.util.Properties;

/**
 * The ML properties of ml.properties, read as PropertyManagerImpl reads them (PropertyManagerImpl needs the database).
 */
public class TestProperties implements PropertyManager {

	private final Properties properties = new Properties();

	public TestProperties() {
		try {
			properties.load(TestProperties.class.getResourceAsStream("ml.properties"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public TestProperties with(String key, String value) {
		properties.setProperty(key, value);
		return this;
	}

	@Override
	public long getLongProperty(String key) {
		return Long.parseLong(properties.getProperty(key, "-1"));
	}

	@Override
	public String getStringProperty(String key) {
		return properties.getProperty(key);
	}

	@Override
	public boolean getBooleanProperty(String key) {
		return Boolean.parseBoolean(properties.getProperty(key));
	}

	@Override
	public int getIntProperty(String key) {
		return (int) getLongProperty(key);
	}
}
