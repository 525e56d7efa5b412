/*
 * Contract for the Wi-Fi step: one method builds a WifiEngineInput describing the current Wi-Fi
 * state, and the other drives a WifiEngine with a ConsiaAPI and a property DAO and reports a
 * boolean result.
 */
package com.solmero.consia.battery.app.handlers.wifi;

import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.battery.engine.wifi.WifiEngine;
import com.solmero.consia.battery.engine.wifi.WifiEngineInput;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;

public interface WifiHandler {
	WifiEngineInput constructWifiEngineInput() throws PersistenceException;
	boolean handleWifi(WifiEngine wifiEngine, ConsiaAPI consiaAPI, PropertyInterface propertyDao) throws PersistenceException, SQLException, EngineException;
}
