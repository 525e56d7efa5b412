/*
 * Contract for one engine pass: run takes a ConsiaAPI client, the current input state and
 * Properties, and returns the resulting output or throws EngineException.
 */
package com.solmero.consia.battery.engine.network;

import com.solmero.consia.battery.app.data.Properties;
import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.client.queryapi.ConsiaAPI;

public interface NetworkEngine {

    public NetworkEngineOutput run(ConsiaAPI api, NetworkEngineInput input, Properties properties)
            throws EngineException;

}
