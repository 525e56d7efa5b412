/*
 * Contract for looking up a named property with a fallback default.
 */
package com.solmero.consia.data.property;

public interface PropertyProvider {
  String getProperty(String name, String defaultValue);
}
