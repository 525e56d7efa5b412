/*
 * Runs the Wi-Fi engine once: given a ConsiaAPI client, the input snapshot and a property source,
 * it returns the output or throws EngineException.
 */
package com.solmero.consia.battery.engine.wifi;

import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.data.PropertyInterface;

public interface WifiEngine {

	WifiEngineOutput run(ConsiaAPI consiaAPI, WifiEngineInput wifiEngineInput, PropertyInterface properties) throws EngineException;
}
