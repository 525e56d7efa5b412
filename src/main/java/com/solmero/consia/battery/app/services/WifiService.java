/*
 * Runs one wake-locked pass of the Wi-Fi engine, or re-arms its alarm, depending on the intent.
 * doWakefulWork stops early if airplane mode cancelled the services. Otherwise it either handles a
 * reschedule request carried in an extra, or, when location services are on and the engine is out
 * of learning mode, opens a query API connection and passes it with the property DAO to a Wi-Fi
 * handler. The database key-value store holds the alarm mode, the last connected time and a
 * one-shot flag for the location notification. Once the try block is entered, the database and API
 * connection are released in finally.
 */
package com.solmero.consia.battery.app.services;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.IBinder;

import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.battery.app.handlers.wifi.WifiHandler;
import com.solmero.consia.battery.app.handlers.wifi.impl.WifiHandlerImpl;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.battery.engine.wifi.impl.WifiEngineImpl;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaNotAvailableException;
import com.solmero.consia.data.PropertyInterface;

public class WifiService extends WakeLockIntentService {
    /**
     * The presence of this intent extra turns the pass into a reschedule; its string value is
     * compared with AppEnums.ContextChange constant names.
     */
    public static final String EXTRA_SCHEDULE_WIFI_SERVICE = "scheduleWifiService";

    public WifiService() {
        super("WifiService");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void doWakefulWork(Intent intent, long startId) {
        // This returns before the database is fetched, so nothing needs releasing on this path.
        if(Scheduler.cancelServicesIfAirplaneModeEncountered(this)) {
            logger.i("WifiService: BE services cancelled as in airplane mode now.");
            return;
        }
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        ConsiaAPI consiaAPI = null;
        try {
            // A reschedule request never runs the engine, even when location services are on.
            if(intent.hasExtra(EXTRA_SCHEDULE_WIFI_SERVICE)) {
                handleWifiServiceReschedule(db, intent);
                return;
            }
            // This check also sets or consumes the first-time notification flag, so it runs on
            // every non-reschedule pass, even in learning mode.
            if(!isGoogleLocationServicesEnabled(db)) {
                // Do not handle wifi if Location Service is disabled
                return;
            }
            boolean inILM = IlmUtils.isInLearningMode(db);
            if(!inILM) {
                logger.d("WifiService may run, because app engine is out of ILM");
                // Unavailability is thrown as ConsiaNotAvailableException and only skips this
                // iteration; consiaAPI stays null for the finally block.
                consiaAPI = ConsiaAPIUtil.getConsiaAPI(this);
                handleWifi(consiaAPI,
                        new WifiHandlerImpl(getApplicationContext(), db), db.getPropertyDao());
            } else {
                logger.d("WifiService cannot run, because app engine is still in ILM");
            }
        } catch (ConsiaNotAvailableException e) {
            logger.i("Consia service is not available, skipping current iteration of WiFi engine");
        } catch (Exception e) {
            logger.e("WifiService.doWakefulWork error:" + e.getMessage(), e);
        } finally {
            // This release pairs with getDb above, and close receives null when the API was never
            // opened.
            BatteryAppDatabaseFactory.getInstance().release();
            ConsiaAPIUtil.close(consiaAPI);
        }
    }

    private void handleWifiServiceReschedule(BatteryAppDatabase db, Intent intent) throws Exception {
        String contextChange = intent.getStringExtra(EXTRA_SCHEDULE_WIFI_SERVICE);
        String wifiServiceAlarmMode = db.getKeyValueDao().
                getStringValue("WIFI_SERVICE_ALARM_MODE");

        logger.d("WifiService.handleWifiServiceReschedule(): contextChange:%s wifiServiceAlarmMode:%s",
                contextChange, wifiServiceAlarmMode);

        // Example: contextChange "WIFI_DISCONNECT" with stored mode "CANCEL" records the current
        // time as last connected and switches to FREQUENT; the same disconnect with mode
        // "FREQUENT" does nothing.
        if(AppEnums.ContextChange.WIFI_DISCONNECT.name().equals(contextChange)
                && BatteryAppConstants.WifiServiceAlarmMode.CANCEL.name().equals(wifiServiceAlarmMode)) {
            db.getKeyValueDao().setValue("LAST_CONNECTED_TIME",
                    System.currentTimeMillis() + "");
            //make wifi service go back into frequent mode
            rescheduleWifiService(BatteryAppConstants.WifiServiceAlarmMode.FREQUENT);
        } else if(AppEnums.ContextChange.PLACE.name().equals(contextChange)) {
            // An existing frequent alarm is left as is; a null stored mode counts as not frequent
            // and triggers the switch.
            if(!BatteryAppConstants.WifiServiceAlarmMode.FREQUENT.name().equals(wifiServiceAlarmMode)) {
                //switch to frequent mode on a place change
                rescheduleWifiService(BatteryAppConstants.WifiServiceAlarmMode.FREQUENT);
            }
        }
    }

    private void rescheduleWifiService(BatteryAppConstants.WifiServiceAlarmMode alarmMode) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        new Scheduler(alarmManager).scheduleWifiService(this, alarmMode);
    }

    /**
     * Errors from building the engine or from the handler are logged and swallowed here, so they
     * never reach the catch in doWakefulWork.
     */
    static void handleWifi(ConsiaAPI consiaAPI,
                           WifiHandler wifi, PropertyInterface propertyInterface) {
        try {
            WifiEngineImpl engine = new WifiEngineImpl(consiaAPI, propertyInterface);
            wifi.handleWifi(engine, consiaAPI, propertyInterface);
        } catch (Exception e) {
            logger.e("WifiService.handleWifi error:" + e.getMessage(), e);
        }
    }

    /**
     * When location is enabled, the flag is set back to true, so the next disabled pass can show
     * the notification again.
     */
    private boolean isGoogleLocationServicesEnabled(BatteryAppDatabase db) throws Exception {
        boolean isEnabled = true;
        if(NetworkUtils.isGoogleLocationServicesEnabled(this)) {
            //reset flag, enabled at this point
            db.getKeyValueDao().setValue("FIRST_TIME_LOCATION_SERVICE_NEEDED",
                    String.valueOf(true));
        }
        else {
            logger.d("WifiService not running, Google's location service is disabled");
            sendLocationServiceNotActiveNotification(db);
            isEnabled = false;
        }
        return isEnabled;
    }

    private void sendLocationServiceNotActiveNotification(BatteryAppDatabase db) throws Exception {
        // Because the check clears the flag, the notification appears only on the first disabled
        // pass after location was last seen enabled.
        if(isFirstTimeLocationServiceNeeded(db)) {
            BeNotificationManager.
                    displayNotification(this,
                            4445);
        }
    }

    /**
     * Read-then-clear: returns the stored flag and writes false, so of consecutive calls only the
     * first can return true.
     */
    private static boolean isFirstTimeLocationServiceNeeded(BatteryAppDatabase db) throws Exception {
        boolean val = db.getKeyValueDao().
                getBooleanValue("FIRST_TIME_LOCATION_SERVICE_NEEDED");
        db.getKeyValueDao().setValue("FIRST_TIME_LOCATION_SERVICE_NEEDED",
                String.valueOf(false));
        return val;
    }
}
