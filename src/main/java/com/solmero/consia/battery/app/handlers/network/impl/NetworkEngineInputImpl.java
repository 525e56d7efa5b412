/*
 * Answers the network engine's questions about device state from three sources: stats read by name
 * through the stats DAO, the NETWORK global refresh state, and live Android telephony,
 * connectivity, Wi-Fi and battery services. Stat reads, the preferred-network query, the
 * mobile-data check and the refresh-state read all catch their failures, log them, and return 0,
 * false or null instead. As a result a database or service error reaches the engine as a default
 * value rather than an exception. The global refresh state is cached after its first successful
 * load; every other method queries again on each call.
 */
package com.solmero.consia.battery.app.handlers.network.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.dao.StatsDao;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.network.NetworkType;
import com.solmero.consia.battery.app.network.manager.NetworkManager;
import com.solmero.consia.battery.app.network.manager.service.NetworkManagerServiceUnavailableException;
import com.solmero.consia.battery.engine.network.NetworkEngineInput;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Implementation of the NetworkEngineInput
 * 
 */
public class NetworkEngineInputImpl implements NetworkEngineInput {

    private static final Logger logger = LoggerFactory.getLogger();

    private final Context context;
    private final StatsDao statsDao;
    private final GlobalRefreshStateDao globalRefreshStateDao;
    private final NetworkManager networkManager;
    private final TelephonyManager telephonyManager;

    /**
     * Stays null after a failed read or a null result, so the next call to getGlobalRefreshState
     * retries the database.
     */
    private GlobalRefreshStateEntity cachedGlobalRefreshStateEntity;

    public NetworkEngineInputImpl(final Context context, final StatsDao statsDao, final GlobalRefreshStateDao globalRefreshStateDao,
	    final NetworkManager networkManager) {
	this.context = context;
	this.statsDao = statsDao;
	this.globalRefreshStateDao = globalRefreshStateDao;
	this.networkManager = networkManager;
	// The telephony service is looked up once here, while the connectivity, Wi-Fi and battery
	// services are fetched on each call.
	this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public GlobalRefreshStateEntity getGlobalRefreshState() {

	if (this.cachedGlobalRefreshStateEntity == null) {
	    try {
		this.cachedGlobalRefreshStateEntity = this.globalRefreshStateDao.getByFeature("NETWORK");
	    } catch (final PersistenceException e) {
		logger.e("NetworkEngineInput.getGlobalRefreshState() error.", e);
		// Returns null without caching, so callers must expect null when the database read fails.
		return null;
	    }
	}
	return this.cachedGlobalRefreshStateEntity;
    }

    @Override
    public boolean isLTEEnabled() {
	boolean isLte = false;
	try {
	    // Only an LTE_ONLY preferred network counts. Any other preferred type gives false, and so
	    // does an unavailable network manager service.
	    isLte = NetworkType.LTE_ONLY.equals(this.networkManager.getDevicePreferredNetwork());
	} catch (final NetworkManagerServiceUnavailableException e) {
	    logger.e("NetworkEngineInput.isLTEEnabled() error.", e);
	    isLte = false;
	}

	return isLte;
    }

    @Override
    public boolean isLTEConnected() {
	// Reports the data network type currently in use, which can differ from the preferred-network
	// setting checked by isLTEEnabled.
	return this.telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    @Override
    public boolean isMobileInternetEnabled() {
	logger.d("NetworkEngineInput.isMobileInternetEnabled():Checking if Mobile Data is enabled.");
	boolean enabled = false;
	final ConnectivityManager conman = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	// mobile data status
	if (conman != null) {
	    try {
		final NetworkInfo info = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
		    // Counts the mobile network as enabled only when it is connected or connecting. A
		    // missing NetworkInfo for TYPE_MOBILE leaves the result false.
		    enabled = info.isConnectedOrConnecting();
		}
	    } catch (final Exception e) {
		logger.e("NetworkEngineInput.isMobileInternetEnabled() error.", e);
		enabled = false;
	    }
	}
	logger.d("NetworkEngineInput.isMobileInternetEnabled(): Mobile data Enabled? %b", enabled);
	return enabled;
    }

    @Override
    public long getLastTimeConnectedToLTE() {
	return getLongValue("NETWORK_LAST_TIME_LTE_CONNECTED");
    }

    @Override
    public long getSkipD7D4UntilTime() {
	return getLongValue("NETWORK_SKIP_D7_D4_UNTIL_TIME");
    }

    @Override
    public long getSkipD5UntilTime() {
	return getLongValue("NETWORK_SKIP_D5_UNTIL_TIME");
    }

    @Override
    public boolean isCharging() {
	final Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	// Passing a null receiver returns the sticky battery intent without registering anything.
	// EXTRA_PLUGGED is 0 on battery power, so any other value counts as charging, including the -1
	// default used when the extra is absent.
	return batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
    }

    @Override
    public boolean isNetworkInactivityShutdownActive() {
	return getBooleanValue("NETWORK_INACTIVITY_SHUTDOWN_ACTIVE");
    }

    @Override
    public long getArriveCurrentPlaceTime() {
	return getLongValue("ARRIVE_CURRENT_PLACE_TIME");
    }

    @Override
    public boolean isWifiConnected() {
	final WifiManager wifiManager = this.getWifiManager();

	// Both checks must hold: Wi-Fi switched on, and the supplicant state COMPLETED, meaning
	// association and authentication have finished.
	return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
    }

    @Override
    public long getLastTimeLTETurnedOff() {
	return getLongValue("NETWORK_LAST_TIME_LTE_TURNED_OFF");
    }

    private WifiManager getWifiManager() {
	return (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Any failure gives 0, so to the engine a failed read looks the same as a stored 0.
     */
    private long getLongValue(final String propName) {
	long value = 0;
	try {
	    value = this.statsDao.getLongValue(propName);
	} catch (final Exception e) {
	    logger.e("NetworkEngineInput.getLongValue() Problem querying long stat:" + propName, e);
	    value = 0;
	}
	return value;
    }

    /**
     * Any failure gives false, so a failed read looks the same as a stored false.
     */
    private boolean getBooleanValue(final String propName) {
	boolean value = false;
	try {
	    value = this.statsDao.getBooleanValue(propName);
	} catch (final Exception e) {
	    logger.e("NetworkEngineInput.getBooleanValue() Problem querying boolean stat:" + propName, e);
	    value = false;
	}
	return value;
    }

}
