package com.solmero.consia;

public interface AppEnums {

	public static enum EventType {
		APP, // What app app is in the foreground
		WIFI, // What wifi ssid are we connected to
		BATTERY,
		CALL,
		SMS,
		URL,
		HOST, // What host names resolve to what IP address
		SCREEN, // Screen on/off event
		DATA, // Data off/on event
		PROC, // Running process names
		SCREEN_BRIGHTNESS, // Screen brightness level
		GPS,
		BLUETOOTH, // Bluetooth radio on/off event
		PROC_WITH_DATA, // Running process names, and KB transferred per second
		VERSION, // The version of CONSIA. Note: don't add any values to this event type!
		MOBILE_DATA,
		RESET; // A trigger to reset the activity/profile models/ routines table
	}

	public static enum ConnectionStatus {
		CONNECTED, // Connected to the phone
		DISCONNECTED, // Disconnected from the phone
		RADIO_ON, // Radio event - Turned On.
		RADIO_OFF; // Radio event - Turned Off.
	}

	public static enum BatteryStatus {
		CHARGING,
		NOT_CHARGING;
	}

	public static enum DataStatus {
		ON,
		OFF;
	}

	public static enum MessageType {
		INCOMING,
		OUTGOING,
		ALL;
	}

	public static enum CallType {
		INCOMING,
		OUTGOING,
		MISSED,
		ALL;
	}

	public static enum ContextChange {
		PLACE,
		APP,
		CONSIA_DISABLED,
		INVALIDATE_CACHES,
		SYSTEM_UPDATE,
		WIFI_DISCONNECT,
		LOCATION_UNAVAILABLE,
		LOCATION_AVAILABLE;
	}

	public static enum ImportanceType {

		IMPORTANCE_FOREGROUND(100), // Foreground check
		IMPORTANCE_VISIBLE(200), // Visible check
		IMPORTANCE_SERVICE(300), // Service check
		IMPORTANCE_BACKGROUND(400), // Background check
		IMPORTANCE_EMPTY(500); // Empty check

		private int code;

		private ImportanceType(int code) {
			this.code = code;
		}

		public static ImportanceType getImportanceType(int code) {
			for (ImportanceType e : values()) {
				if (e.code == code)
					return e;
			}
			// Default
			return IMPORTANCE_BACKGROUND;
		}
	}
}
