/*
 * Watches three Wi-Fi broadcasts, and when one of them reports a disconnect, asks
 * WifiServiceReceiver to schedule the Wi-Fi service alarm on its frequent interval.
 * rescheduleWifiServiceToFrequent is public and static, so it can be called without a receiver
 * instance. It skips the request when the stored alarm mode is already FREQUENT or when
 * isWifiManagementAllowed refuses. Otherwise it sends a broadcast carrying the context-change
 * name. The logger used here is inherited from BaseBroadcastReceiver.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.solmero.consia.AppEnums;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.receivers.BaseBroadcastReceiver;
import com.solmero.consia.battery.app.receivers.WifiServiceReceiver;
import com.solmero.consia.data.exception.PersistenceException;

public class ManageAlarmsReceiver extends BaseBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.d("ManageAlarmsReceiver.onReceive: intent.getAction():"+intent.getAction());
		try{
			if(intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
				// Only a disconnect triggers rescheduling: the extra is false, or absent and so
				// defaulted to false. A connect event is logged and ignored.
				boolean wifiConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				logger.d("ManageAlarmsReceiver.onReceive: wifiConnected:"+wifiConnected);
				if(!wifiConnected){
					rescheduleWifiServiceToFrequent(context, AppEnums.ContextChange.WIFI_DISCONNECT);
				}
			} else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				// Only DetailedState.DISCONNECTED counts here. CONNECTING or CONNECTED, for
				// example, is logged and ignored, and a missing NetworkInfo is skipped entirely.
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(networkInfo != null){
					logger.d("ManageAlarmsReceiver.onReceive: NetworkInfo.DetailedState:"+networkInfo.getDetailedState().name());
					if(NetworkInfo.DetailedState.DISCONNECTED.equals(networkInfo.getDetailedState())){
						rescheduleWifiServiceToFrequent(context, AppEnums.ContextChange.WIFI_DISCONNECT);
					}
				}
			} else if(intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
				// Only SupplicantState.DISCONNECTED triggers rescheduling; a missing state extra
				// is skipped.
				SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				if(supplicantState != null){
					logger.d("ManageAlarmsReceiver.onReceive: SupplicantState:"+supplicantState.name());
					if(SupplicantState.DISCONNECTED.equals(supplicantState)){
						rescheduleWifiServiceToFrequent(context, AppEnums.ContextChange.WIFI_DISCONNECT);
					}
				}
			}
		}
		catch(Exception e){
			logger.e("ManageAlarmsReceiver.onReceive: error managing alarms", e);
		}
	}

	public static void rescheduleWifiServiceToFrequent(Context context, AppEnums.ContextChange contextChange) { 
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		try{
			String wifiAlarmModeStr = db.getKeyValueDao().getStringValue("WIFI_SERVICE_ALARM_MODE");
			// The stored string is compared with the enum name, so a stored "FREQUENT" returns
			// without broadcasting. A null or any other value goes on to the permission check.
			if(BatteryAppConstants.WifiServiceAlarmMode.FREQUENT.name().equals(wifiAlarmModeStr)){
				logger.d("ManageAlarmsReceiver.rescheduleWifiServiceToFrequent: WifiService alarm already scheduled on a frequent interval.");
				return;
			} if(!isWifiManagementAllowed(db)){
				logger.d("ManageAlarmsReceiver.rescheduleWifiServiceToFrequent: not scheduling alarm, WifiService not permitted to run.");
				return;
			} else {
				logger.d("ManageAlarmsReceiver.rescheduleWifiServiceToFrequent: calling WifiService to scheduleReminder WIFI service alarm.");
				// An explicit broadcast to WifiServiceReceiver. Its "scheduleWifiService" extra
				// holds the context-change name, which is "WIFI_DISCONNECT" for every call from
				// onReceive.
				Intent i = new Intent(context,WifiServiceReceiver.class);
				Bundle bundle = new Bundle();
				bundle.putString("scheduleWifiService", contextChange.name());
				i.putExtras(bundle);
				context.sendBroadcast(i);
			}
		} catch(Exception e){
			logger.e("ManageAlarmsReceiver.rescheduleWifiServiceToFrequent: error ", e);
		}
		finally {
			// Runs after both early returns as well as after the broadcast or a logged error.
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}
	
	/**
	 * ILM_ENABLED being true refuses regardless of the other flags; otherwise GLOBAL_ENABLED and
	 * WIFI_MGMT_ENABLED must both be true. For example, ILM false, GLOBAL true and WIFI false
	 * gives false. A PersistenceException from any read goes to the caller, which logs it and
	 * sends nothing.
	 */
	private static boolean isWifiManagementAllowed(BatteryAppDatabase db) throws PersistenceException {
		// if ilm is enabled and running for the user then wifi management should not be allowed
		if (db.getPropertyDao().getBooleanValue("ILM_ENABLED")) {
			return false;
		}

		// if user has not enabled global enabled then its not allowed
		if (!db.getPropertyDao().getBooleanValue("GLOBAL_ENABLED")) {
			return false;
		}

		// if user has not enabled wifi management then wifi management is not allowed
		if (!db.getPropertyDao().getBooleanValue("WIFI_MGMT_ENABLED")) {
			return false;
		}

		return true;
	}
}
