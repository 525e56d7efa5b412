package com.solmero.consia.client.queryapi;

/**
 * Interface to hold enums for Consia Client API
 */
public interface ApiEnums {
	
	/**
	 * Types of events.
	 */
	enum EventType {
		/** Event type WIFI. */
        WIFI,

        /** Event type ANYTHING. */
        ANYTHING,

        /** Event type APP. */
        APP;
    }


}
