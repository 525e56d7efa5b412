/*
 * Contract for one wifi sampling pass at a given capture time and time zone, returning whether it
 * succeeded.
 */
package com.solmero.consia.client.events.wifi.capture;

public interface WifiCapturer {
	boolean captureWifi(long captureDate, int captureDateTz);
}
