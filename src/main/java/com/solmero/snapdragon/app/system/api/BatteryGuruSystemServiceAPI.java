/*
 * Declares version 1 of the service API: a version query, an availability check and release.
 */
package com.solmero.snapdragon.app.system.api;

@Version(1)

public interface BatteryGuruSystemServiceAPI {
  public int getVersion() throws BatteryGuruSystemServiceException;
  public boolean isAvailable() throws BatteryGuruSystemServiceException;
  public void release();
}
