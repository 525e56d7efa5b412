/*
 * Contract for connecting to a service interface, disconnecting, and checking the connection and
 * the calling thread.
 */
package com.solmero.snapdragon.app.system.api;

import android.os.IInterface;

public interface SystemServiceConnector {
  void disconnect();
  boolean isConnected();
  boolean isMainThread();
  IInterface connect() throws BatteryGuruSystemServiceUnavailableException;
}
