package com.solmero.consia.data;

import com.solmero.consia.data.exception.PersistenceException;

/**
 * Named property lookups converted to the requested type. Server values and user values are
 * written through separate setters.
 */
public interface PropertyInterface {
    Boolean getBooleanValue(String name) throws PersistenceException;

    int getIntValue(String name) throws PersistenceException;

    double getDoubleValue(String name) throws PersistenceException;

    String getValue(String name) throws PersistenceException;

    Long getLongValue(String name) throws PersistenceException;

    String getStringValue(String name) throws PersistenceException;

    <T extends Enum<T>> T getEnumValue(final Class<T> type, String name, T defaultValue) throws PersistenceException;

    void setServerValue(String name, String value) throws PersistenceException;

    void setUserValue(String name, String value) throws PersistenceException;
}
