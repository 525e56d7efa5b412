/*
 * Checked exception for service API failures, carrying a message, a root cause or both;
 * getMaxSupportedAPIVersion declares it.
 */
package com.solmero.snapdragon.app.system.api;

public class BatteryGuruSystemServiceException extends Exception {

  public BatteryGuruSystemServiceException(final Throwable rootCause) {
    super(rootCause);
  }

  public BatteryGuruSystemServiceException(final String message) {
    super(message);
  }

  public BatteryGuruSystemServiceException(final String message, final Throwable rootCause) {
    super(message, rootCause);
  }

}
