/*
 * Runs one pass of the network engine and applies its decision to the device. handleNetwork builds
 * a fresh input over the database and the shared network manager, then runs the engine. When the
 * output's last ran action is ENABLE or DISABLE, it sets the preferred network to LTE only or to
 * GSM/WCDMA auto. It then writes the output's stats and global refresh state back, and saves API
 * and action logs when the properties enable them. The return value reflects only the
 * preferred-network change, and is true when no change was requested.
 */
package com.solmero.consia.battery.app.handlers.network.impl;

import android.content.Context;

import com.google.common.collect.Lists;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.Properties;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.battery.app.handlers.network.NetworkHandler;
import com.solmero.consia.battery.app.network.NetworkType;
import com.solmero.consia.battery.app.network.manager.NetworkManager;
import com.solmero.consia.battery.app.network.manager.NetworkManagerFactory;
import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.battery.app.network.manager.service.api.NetworkManagerAPIException;
import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.battery.engine.network.NetworkEngine;
import com.solmero.consia.battery.engine.network.NetworkEngineInput;
import com.solmero.consia.battery.engine.network.NetworkEngineOutput;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Handler that does the orchestration of the NetworkEngineInput and NetworkEngine
 * 
 * 
 */
public class NetworkHandlerImpl implements NetworkHandler {

    private static final Logger logger = LoggerFactory.getLogger();
    private final Context context;
    private final BatteryAppDatabase db;
    private final NetworkManager networkManager;

    /**
     * Gets the network manager here, so an unavailable service fails at construction, before any
     * engine run.
     */
    public NetworkHandlerImpl(final Context context, final BatteryAppDatabase db) throws NetworkManagerServiceUnavailableException {
	this.context = context;
	this.db = db;
	this.networkManager = NetworkManagerFactory.get(context);
    }

    @Override
    public NetworkEngineInput constructNetworkEngineInput() {
	// Returns a new input, with an empty refresh-state cache, on each call; the network manager
	// instance is shared with this handler.
	return new NetworkEngineInputImpl(this.context, this.db.getStatsDao(), this.db.getGlobalRefreshStateDao(), this.networkManager);

    }

    /**
     * Takes the engine, API, properties, and runs the engine, handles outputs, etc.
     * 
     * @see com.solmero.consia.battery.app.handlers.network.NetworkHandler#handleNetwork(com.solmero.consia.battery.engine.network.NetworkEngine,
     *      com.solmero.consia.client.queryapi.ConsiaAPI, com.solmero.consia.battery.app.data.Properties)
     */
    @Override
    public boolean handleNetwork(final NetworkEngine engine, final ConsiaAPI api, final Properties properties) throws PersistenceException,
	    SQLException, EngineException {

	// Stays true unless one of the preferred-network calls below throws.
	boolean networkManagerAPISuccess = true;
	final NetworkEngineInput in = constructNetworkEngineInput();

	logger.d("NetworkHandler:Calling Engine:");
	// An engine failure propagates as EngineException before any device setting or stored state
	// changes.
	final NetworkEngineOutput out = engine.run(api, in, properties);

	logger.d("NetworkHandler:Engine returned:" + out);

	final GlobalRefreshStateEntity globalRefreshState = out.getGlobalRefreshState();
	// Any value other than ENABLE or DISABLE, including null, leads to no device change.
	final String lastRanAction = globalRefreshState.getLastRanAction();

	// Set desired LTE state if not an action of NO_ACTION
	if (NetworkEngineOutput.Action.ENABLE.name().equals(lastRanAction)) {
	    try {
		this.networkManager.setDevicePreferredNetwork(NetworkType.LTE_ONLY);
	    } catch (final NetworkManagerAPIException e) {
		logger.e("NetworkHandler: LTE could not be enabled", e);
		networkManagerAPISuccess = false;
	    } catch (final NetworkManagerServiceUnavailableException e) {
		logger.e("NetworkHandler: LTE could not be enabled", e);
		networkManagerAPISuccess = false;
	    }
	    // The action is recorded whether or not the network call succeeded; only the return value
	    // reports the failure.
	    globalRefreshState.setLastRanAction(NetworkEngineOutput.Action.ENABLE.name());
	    logger.d("NetworkHandler: LTE has been enabled, success:" + networkManagerAPISuccess);
	} else if (NetworkEngineOutput.Action.DISABLE.name().equals(lastRanAction)) {
	    try {
		this.networkManager.setDevicePreferredNetwork(NetworkType.GSM_WDCMA_AUTO);
	    } catch (final NetworkManagerAPIException e) {
		logger.e("NetworkHandler: LTE could not be disable and enable WCDMA", e);
		networkManagerAPISuccess = false;
	    } catch (final NetworkManagerServiceUnavailableException e) {
		logger.e("NetworkHandler: LTE could not be disable and enable WCDMA", e);
		networkManagerAPISuccess = false;
	    }

	    globalRefreshState.setLastRanAction(NetworkEngineOutput.Action.DISABLE.name());
	    logger.d("NetworkHandler: LTE has been disabled, success:" + networkManagerAPISuccess);
	} else {
	    logger.d("NetworkHandler: No action taken for LTE network");
	}

	// Stats are saved whether or not a network change was made or succeeded.
	final List<StatsEntity> stats = buildStats(out);
	this.db.getStatsDao().update(stats);

	// Copies the id from the input's NETWORK state so the update targets the existing row. That
	// state comes from the input's cache if the engine read it, or from a fresh read otherwise.
	// The input returns null when that read fails, so this call then throws.
	globalRefreshState.setId(in.getGlobalRefreshState().getId());
	this.db.getGlobalRefreshStateDao().update(globalRefreshState);

	if (logBEApiLogs()) {
	    // The API logs are passed on without the null or empty check applied to the action logs
	    // below.
	    this.db.getBEConsiaCallLogDao().create(out.getBEConsiaApiLogs());
	}

	final Collection<BELogEntity> beLogEntry = out.getBELogs();
	// The size check comes before the property lookup, so the property table is queried only when
	// there are entries to save.
	if (beLogEntry != null && beLogEntry.size() > 0 && logBeActions()) {
	    this.db.getBELogDao().create(beLogEntry);
	}

	return networkManagerAPISuccess;
    }

    /**
     * Builds the network stats from the engine output
     * 
     * @param out
     */
    private static List<StatsEntity> buildStats(final NetworkEngineOutput out) {

	// Transition the backend stats
	final List<StatsEntity> stats = Lists.newArrayList(new StatsEntity("NETWORK_LAST_TIME_LTE_TURNED_OFF", out
		.getLastTimeLETTurnedOff()), new StatsEntity("NETWORK_INACTIVITY_SHUTDOWN_ACTIVE", out.isNetworkInactivityShutdownActive()),
		new StatsEntity("NETWORK_SKIP_D7_D4_UNTIL_TIME", out.getSkipD7D4UntilTime()), new StatsEntity(
			"NETWORK_SKIP_D5_UNTIL_TIME", out.getSkipD5UntilTime()), new StatsEntity(
			"NETWORK_LAST_TIME_LTE_CONNECTED", out.getLastTimeLTEConnected()));

	// The list holds the five stats that NetworkEngineInputImpl reads under the same names, so the
	// next run's input sees this run's output.
	return stats;
    }

    /**
     * Returns TRUE if the BE action logs should be persisted
     */
    private boolean logBeActions() {
	// Reads the LOG_BE_ACTIONS property on every call; nothing is cached.
	return this.db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS");
    }

    /**
     * Returns TRUE if the Consia API logs should be persisted
     */
    private boolean logBEApiLogs() {
	// Reads the LOG_API property on every call; nothing is cached.
	return this.db.getPropertyDao().getBooleanValue("LOG_API");
    }
}
