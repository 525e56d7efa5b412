/*
 * Looks up one property value by name; implementations may throw while fetching it.
 */
package com.solmero.consia.app.common.remoteproperties;

public interface RemoteProperties {
  String getValue(String propertyName) throws Exception;
}
