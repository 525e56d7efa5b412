package com.solmero.consia.battery.app.handlers.network;

import com.solmero.consia.battery.app.data.Properties;
import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.battery.engine.network.NetworkEngine;
import com.solmero.consia.battery.engine.network.NetworkEngineInput;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;

/**
 * Builds the inputs for the engine, runs the engine, and handles the output from the engine
 */
public interface NetworkHandler {
	/**
	 * Takes the engine, API, properties, and runs the engine, handles the outputs, etc.
	 * 
	 * @throws PersistenceException
	 * @throws SQLException
	 * @throws EngineException
	 */
	boolean handleNetwork(NetworkEngine engine, ConsiaAPI api, Properties properties) throws PersistenceException, SQLException, EngineException;

	/**
	 * Constructs the NetworkEngineInput
	 */
	NetworkEngineInput constructNetworkEngineInput();
}
