package com.solmero.consia.battery.app.services;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.GlobalRefreshStateDao;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.engine.wifi.WifiEngineOutput;

/**
 * WiFi Enabled Checking Service. Checks which action ran last and, if it
 * does not match the current WiFi state, replaces the stored last ran action
 * with the one passed in.
 */
public class WifiEnableCheckService extends WakeLockIntentService {

    /**
     * Intent extra key for the action name to store when the recorded WiFi action does not match
     * the real WiFi state.
     */
    public static final String EXTRAS_LAST_RUN_ACTION = "EXTRAS_LAST_RUN_ACTION";

    /**
	 * Constructor.
	 */
	public WifiEnableCheckService() {
		super("WifiEnableCheckService");
	} 

	@Override
    public void doWakefulWork(Intent intent, long startedId) {
		// The shared database must be released in the finally block on every path.
		BatteryAppDatabase bAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
		try
        {
            String lastRunAction = intent.getExtras().getString(EXTRAS_LAST_RUN_ACTION);
            // A missing action is only logged. Null is still passed on and would be stored on a
            // mismatch.
            if(lastRunAction == null){
                logger.d("Last Run Action was not passed properly.");
            }
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            delayThenTestWifiState(bAppDb, lastRunAction, wifiManager);
		}
        catch(Exception e)
        {
			logger.e("Error WifiEnableCheckService: " + e.getMessage(), e);
		}
        finally{
			BatteryAppDatabaseFactory.getInstance().release();
		}
	}

    /**
     * Checks the wifi's status and compares it with the last known action.
     * If there is a mismatch the stored last ran action is replaced with the given one.
     *
     * @param bAppDb Battery App Database.
     * @param lastRunAction The action that should be stored on a mismatch.
     * @param mWifiManager The WiFi manager used to read the current state.
     * @return true if the states matched or could not be checked, false if the stored action was replaced
     */
    private static boolean delayThenTestWifiState(BatteryAppDatabase bAppDb, String lastRunAction, WifiManager mWifiManager) {
        // Starts true so that a failed lookup counts as matched.
        boolean wifiChecked = true;
        logger.d("Starting WiFi Enabled testing.");

        GlobalRefreshStateDao globalRefreshStateDao = bAppDb.getGlobalRefreshStateDao();
        try {
                GlobalRefreshStateEntity wifiState = globalRefreshStateDao.getByFeature("WIFI");

                String currentAction = wifiState.getLastRanAction();
                logger.d("Checking Wifi State.");
                boolean wifiOn = mWifiManager.isWifiEnabled();

                // if action is ENABLE but wifi is shown as disabled or
                // if action is DISABLE but wifi is shown as enabled
                if((WifiEngineOutput.Action.ENABLE.name().equals(currentAction) && !wifiOn) ||
                   (WifiEngineOutput.Action.DISABLE.name().equals(currentAction) && wifiOn)){
                      logger.d("State mismatch. Reverting lastRanAction from " + currentAction + " to " + lastRunAction);
                      // Example: if ENABLE is stored while WiFi is off, the stored action is
                      // replaced by lastRunAction.
                      wifiState.setLastRanAction(lastRunAction);
                      globalRefreshStateDao.update(wifiState);
                      wifiChecked = false;
                } else{
                    logger.d("States Match. LastRanAction: " + currentAction + "; WiFi State: " + wifiOn);
                }
        }
        catch (Exception e){
            // Any error while reading or updating the state ends here, and true is returned.
            logger.e("Problem querying global refresh state: " + e.getMessage(), e);
            e.printStackTrace();
        }
        logger.d("Returning value for Wifi Checking: " + wifiChecked);
        return wifiChecked;
    }
}
