/*
 * Contract for reading a configuration property by key as a long, string, boolean or int.
 */
package com.solmero.consia.algs.predict.property;

public interface PropertyManager {

	long getLongProperty(String key);

	String getStringProperty(String key);

	boolean getBooleanProperty(String key);

	int getIntProperty(String key);


}
