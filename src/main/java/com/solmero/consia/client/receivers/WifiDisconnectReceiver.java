package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.solmero.consia.client.services.LocationService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Listens for three Wi-Fi actions that can each report a disconnect. Any of them may trigger a
 * request to return LocationService to its more frequent schedule.
 */
public class WifiDisconnectReceiver extends BroadcastReceiver {

    protected static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the flag cannot be read, isAppOn returns false and the broadcast is ignored.
        if(isAppOn()) {
            logger.d("WifiDisconnectReceiver.onReceive: intent.getAction():" + intent.getAction());

            try {
                if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    boolean wifiConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    logger.d("WifiDisconnectReceiver.onReceive: wifiConnected:" + wifiConnected);
                    if (!wifiConnected) {
                        rescheduleLocationService(context);

                    }
                }
                else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // A missing extra is skipped rather than treated as a disconnect.
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        logger.d("WifiDisconnectReceiver.onReceive: NetworkInfo.DetailedState:" + networkInfo.getDetailedState().name());
                        if (NetworkInfo.DetailedState.DISCONNECTED.equals(networkInfo.getDetailedState())) {
                            rescheduleLocationService(context);
                        }
                    }
                }
				else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					// Only the DISCONNECTED state triggers a reschedule; other supplicant states
					// are only logged.
					SupplicantState supplicantState = (SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					if (supplicantState != null) {
						logger.d("WifiDisconnectReceiver.onReceive: SupplicantState:" + supplicantState.name());
						if (SupplicantState.DISCONNECTED.equals(supplicantState)) {
							rescheduleLocationService(context);
						}
					}
				}

            }
            catch (Exception e) {
                logger.e("WifiDisconnectReceiver.onReceive: error.", e);
            }
        }
    }

    /**
     * Acts only while the stored alarm mode is the infrequent one; in any other mode, including no
     * stored value, nothing is sent.
     */
    private void rescheduleLocationService(Context context) {
        try {
            // The literal goes first, so a missing value compares false instead of throwing.
            if ("LOCATION_SERVICE_MODE_INFREQUENT".equals(ConsiaDatabaseFactory.getInstance().getDb().getKeyValueDao().getStringValue("LOCATION_SERVICE_ALARM_MODE"))) {
                // reschedule
                logger.d("WifiDisconnectReceiver.rescheduleLocationService: rescheduleReminder LocationService back to more aggressive scheduleReminder.");
                // An explicit broadcast to LocationServiceReceiver carries the disconnect flag so
                // LocationService can tell why it was triggered.
                Intent wifiIntent = new Intent(context, LocationServiceReceiver.class);
                Bundle locBundle = new Bundle();
                locBundle.putBoolean(LocationService.LOCATION_WIFI_HANDLE_DISCONNECT, true);
                wifiIntent.putExtras(locBundle);
                context.sendBroadcast(wifiIntent);
            }
        }
        catch (Exception ex) {
            logger.e("WifiDisconnectReceiver.onReceive: Error in rescheduleLocationService():", ex);
        }
        finally {
            // Releases the handle taken by getDb in the condition, even when that lookup throws.
            ConsiaDatabaseFactory.getInstance().release();
        }
    }

    /**
     * Defaults to false, so any error while reading APP_ON counts as the app being off.
     */
    private boolean isAppOn() {
        boolean appOn = false;

        try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

            appOn = db.getPropertyDao().getBooleanValue("APP_ON");
        }
        catch (Exception e) {
            logger.e("WifiDisconnectReceiver.onReceive: Error checking isAppOn(): ", e);
        }
        finally {
            ConsiaDatabaseFactory.getInstance().release();
        }

        return appOn;
    }
}
