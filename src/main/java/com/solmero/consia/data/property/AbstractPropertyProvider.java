/*
 * Resolves a property through the subclass's lookup, and returns the caller's default whenever
 * that lookup yields null.
 */
package com.solmero.consia.data.property;

public abstract class AbstractPropertyProvider implements PropertyProvider {

  @Override
  public String getProperty(String name, String defaultValue) {
    String value = getPropertyFromDatabase(name);

    if (value != null) {
      return value;
    }

    return defaultValue;
  }

  protected abstract String getPropertyFromDatabase(String name);
}
