/*
 * Callback that resolves a property key to a long value and may throw any exception.
 */
package com.solmero.consia.data.dao.jpa;

public interface LoggingPropertyProvider {
	public long lookupPropertyValue(String propertyKey) throws Exception;
}
