/*
 * Checked exception declared by SystemServiceConnector.connect. It extends Exception directly, so
 * catching BatteryGuruSystemServiceException does not catch it.
 */
package com.solmero.snapdragon.app.system.api;

public class BatteryGuruSystemServiceUnavailableException extends Exception {

  public BatteryGuruSystemServiceUnavailableException(final Throwable rootCause) {
    super(rootCause);
  }

  public BatteryGuruSystemServiceUnavailableException(final String message) {
    super(message);
  }

  public BatteryGuruSystemServiceUnavailableException(final String message, final Throwable rootCause) {
    super(message, rootCause);
  }

}
