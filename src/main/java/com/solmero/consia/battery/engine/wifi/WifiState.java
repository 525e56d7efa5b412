/*
 * States the engine tells apart for Wi-Fi: scanning, completed, or anything else.
 */
package com.solmero.consia.battery.engine.wifi;

public enum WifiState {
	SCANNING,
	COMPLETED,
	OTHER
}
