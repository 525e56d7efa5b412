/*
 * Supplies the Wi-Fi engine with its readings through the WifiEngineInput interface. Live values
 * come from the system WifiManager and from an HTTP probe whose URL is a stored property.
 * Remembered values come from the key-value DAO through three helpers that log failures and return
 * 0, false or null. The global refresh state for the WIFI feature is cached per instance. The
 * hidden hotspot method is looked up by reflection and kept in static fields shared by every
 * instance.
 */
package com.solmero.consia.battery.app.handlers.wifi.impl;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.engine.wifi.WifiEngineInput;
import com.solmero.consia.battery.engine.wifi.WifiState;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WifiEngineInputImpl implements WifiEngineInput {
	private static final Logger logger = LoggerFactory.getLogger();
	
	private final Context context;
	private final KeyValueInterface keyValueDao;
	private final GlobalRefreshStateDao globalRefreshStateDao;
	private final PropertyInterface propertyDao;
	/**
	 * Set by the first successful lookup and reused afterwards by this instance.
	 */
	private GlobalRefreshStateEntity cachedGlobalRefreshStateEntity;
	private static Method wifiApMethod;
	/**
	 * Cleared once the lookup throws NoSuchMethodException, which stops further lookups for the
	 * life of the class.
	 */
	private static boolean wifiApMethodPotentiallyAvailable = true;
	
	public WifiEngineInputImpl(Context context, KeyValueInterface keyValueDao, GlobalRefreshStateDao globalRefreshStateDao, PropertyInterface propertyDao) {
		super();
		this.context = context;
		this.keyValueDao = keyValueDao;
		this.globalRefreshStateDao = globalRefreshStateDao;
		this.propertyDao = propertyDao;
	}

	public boolean isEnabled() {
		WifiManager wifiManager = getWifiManager();
		return wifiManager.isWifiEnabled();
	}
	
	public WifiState getWifiState(){
		// OTHER covers Wi-Fi being off and every supplicant state other than SCANNING and
		// COMPLETED.
		WifiState wifiState = WifiState.OTHER;
		if(isEnabled()){
			WifiManager wifiManager = getWifiManager();
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			SupplicantState status = wifiInfo.getSupplicantState();
			if(status == SupplicantState.SCANNING){
				wifiState = WifiState.SCANNING;
			}else if(status == SupplicantState.COMPLETED){
				wifiState = WifiState.COMPLETED;
			}
		}
		return wifiState;
	}
	
	public boolean isConnectedToInternet() {
		HttpURLConnection urlConnection = null;
		boolean connected = false;
		String googleTestUrl = null;
		// If the property read fails, the URL stays null; new URL(null) then throws
		// MalformedURLException, which is caught and yields false.
		try{
			googleTestUrl = propertyDao.getStringValue("WIFI_TEST_HTTP_CONNECTION_URL");
		}catch(PersistenceException exception){
			logger.e("Problem querying googleTestUrl: " + googleTestUrl, exception);
		}
		logger.d("isConnectedToInternet using googleTestUrl: " + googleTestUrl);
		try{
			URL googleUrl = new URL(googleTestUrl);
            urlConnection = (HttpURLConnection) googleUrl.openConnection();
            // With redirects not followed, a 302 reply is reported as 302 instead of being
            // followed, and so counts as not connected.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            // The connect timeout is 8000 ms and the read timeout is 15000 ms; exceeding either
            // throws an IOException, which gives false.
            urlConnection.setConnectTimeout(Integer.valueOf("8000"));
            urlConnection.setReadTimeout(Integer.valueOf("15000"));
            // getInputStream sends the request; an HTTP error status makes it throw, and the
            // IOException handler turns that into false.
            urlConnection.getInputStream();
            // Only 204 counts as connected; a 200 with a body, for example, returns false.
            connected = urlConnection.getResponseCode() == 204;
		}catch(MalformedURLException exp){
			logger.e("Problem querying googleTestUrl: " + googleTestUrl + ", go exception:" + exp.getMessage(), exp);
		}catch(IOException ioException){
			logger.e("Problem opening connection to googleTestUrl: " + googleTestUrl + ", go exception:" + ioException.getMessage(), ioException);
		}finally{
			if(urlConnection != null) urlConnection.disconnect();
		}
        		
		return connected;
	}
	
	public boolean getLastConnectedToInternet() {
		return getBooleanValue("LAST_CONNECTED_TO_INTERNET");
	}
	
	public String getCurrentSSID() {
		WifiManager wifiManager = getWifiManager();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}
	
	public String getLastConnectedSSID() {
		return getStringValue("LAST_CONNECTED_SSID");
	}

	public long getLastConnectedTime() {
		return getLongValue("LAST_CONNECTED_TIME");
	}

    public long getArriveCurrentPlaceTime() {
        return getLongValue("ARRIVE_CURRENT_PLACE_TIME");
    }
	
	public GlobalRefreshStateEntity getGlobalRefreshState() {
		if(cachedGlobalRefreshStateEntity == null){
			try{
				cachedGlobalRefreshStateEntity = globalRefreshStateDao.getByFeature("WIFI");
			}catch(PersistenceException exp){
				logger.e("Problem querying global refresh state: " + exp.getMessage(), exp);
				// A failure is not cached: null is returned, and the next call queries the DAO
				// again, as it also does when the DAO returns null.
				return null;
			}
		}
		return cachedGlobalRefreshStateEntity;
	}
	
	public long getIgnorePredictionsOnVisit() {
		return getLongValue("IGNORE_PREDICTIONS_ON_VISIT");
	}
	
	public long getPredictionsTrueSince() {
		return getLongValue("PREDICTIONS_TRUE_SINCE");
	}
	
	public boolean isLastWifiOnConnectedLogged() {
		return getBooleanValue("LAST_WIFI_ON_CONNECTED_LOGGED");
	}
	
	public boolean isLastWifiAvailableInAllowedDurationLogged() {
		return getBooleanValue("LAST_WIFI_AVAILABLE_IN_ALLOWED_DURATION_LOGGED");
	}
	
	public boolean isLastWifiOnPredictAvailNoVisitLogged() {
		return getBooleanValue("LAST_WIFI_ON_PREDICT_AVAIL_NOVISIT_LOGGED");
	}
	
	public long getWifiUserOverrideTriggerTimeout() {
		try{
			return propertyDao.getLongValue("WIFI_USER_OVERRIDE_TIMEOUT_TRIGGER");
		}catch(PersistenceException exception){
			logger.e("Problem querying WIFI_USER_OVERRIDE_TIMEOUT_TRIGGER: ", exception);
		}
		// Unlike the key-value helpers, which default to 0, a failed property read gives -1.
		return -1;
	}
	
	public long getLastUserOverrideTriggerTimestamp() {
		return getLongValue("WIFI_USER_OVERRIDE_TRIGGER_LAST_TIMESTAMP");
	}
	
	public boolean isWifiUserOverrideOffTriggered() {
		return getBooleanValue("WIFI_USER_OVERRIDE_TRIGGER_OFF_FLAG");
	}

    @Override
    public boolean isWifiHotspotEnabled() {
        // The lookup is repeated only while no method has been found and no NoSuchMethodException
        // has occurred.
        doReflectionIfRequired();
        if (wifiApMethod != null) {
            try {
                WifiManager wifiManager = getWifiManager();
                // The reflected method returns a boxed Boolean. Any invoke failure is caught below
                // and gives false, including a NullPointerException from unboxing a null result.
                return (Boolean) wifiApMethod.invoke(wifiManager);
            } catch (Exception e) {
                logger.d("isWifiHotspotEnabled(), Unable to determine if wifi hotspot enabled: " + e.getMessage());
            }
        }

        // can't determine dynamically, assume as false
        return false;
    }

    private void doReflectionIfRequired() {
        if ((wifiApMethod == null) && (wifiApMethodPotentiallyAvailable == true)) {
            try {
                wifiApMethod = getWifiManager().getClass().getMethod("isWifiApEnabled");
            } catch (NoSuchMethodException e) {
                wifiApMethodPotentiallyAvailable = false;
                logger.d("isWifiHotspotEnabled(), Unable to determine if wifi hotspot enabled: " + e.getMessage());
            }
        }
    }

	/**
	 * Any exception, not only persistence errors, is logged and turned into 0, so callers cannot
	 * tell a failed read from a stored 0. The boolean and String helpers below follow the same
	 * pattern with false and null.
	 */
	private long getLongValue(String key){
		long value = 0L;
		try{
			value = keyValueDao.getLongValue(key);
		}catch(Exception exception){
			logger.e("Problem querying long stat: " + key, exception);
			value = 0L;
		}
		return value;
	}
	
	private boolean getBooleanValue(String key){
		boolean value = false;
		try{
			value = keyValueDao.getBooleanValue(key);
		}catch(Exception exception){
			logger.e("Problem querying boolean stat: " + key, exception);
		}
		return value;
	}
	
	private String getStringValue(String key){
		String value = null;
		try{
			value = keyValueDao.getStringValue(key);
		}catch(Exception exception){			
			logger.e("Problem querying String stat: " + key, exception);
			value = null;
		}
		return value;
	}
	
	/**
	 * The manager is fetched from the context on every call rather than being stored.
	 */
	private WifiManager getWifiManager(){
		return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
}
