/*
 * Typed readers over a string lookup that subclasses supply through getValue; each returns null
 * when the key has no value.
 */
package com.solmero.consia.battery.app.data;

public abstract class Properties {

    public Long getLongProperty(String key) {
        Long value = null;

        String val = getValue(key);
        if (val != null) {
            try {
                // Text that is not a valid long, such as "12a", leaves value null instead of
                // throwing.
                value = Long.valueOf(val);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return value;
    }

    public Boolean getBooleanProperty(String key) {

        String value = getValue(key);
        return value != null ? Boolean.valueOf(value) : null;
    }

    public String getStringProperty(String key) {

        String value = getValue(key);
        return value != null ? value : null;
    }

    protected abstract String getValue(String key);
}
