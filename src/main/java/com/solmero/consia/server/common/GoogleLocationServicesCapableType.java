package com.solmero.consia.server.common;

/**
 * Define Google location services available on the device
 * 
 */
public enum GoogleLocationServicesCapableType {
  // Google play location services are available on the device 
  TRUE,
  // Google play location services are not available on the device
  FALSE,
  // Auto detect on first use
  AUTO;
}
