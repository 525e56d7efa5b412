/*
 * Runs the Wi-Fi engine once against state read from the app database, then acts on its decision.
 * Wi-Fi is switched on or off, the recurring Wi-Fi service alarm is rescheduled when the engine
 * asks for a different alarm mode, and the engine's stats and global refresh state are stored.
 * handleWifi drives the whole pass and calls updateStateAndLogs to write results. Stored property
 * flags decide whether updateStateAndLogs also writes API call logs and action logs and raises
 * notifications through BeNotificationManager broadcasts. After an enable, the inner IntentSender
 * may schedule a delayed broadcast that checks the Wi-Fi state, and a user-override counter in the
 * property store is bumped when the engine reports the user taking control.
 */
package com.solmero.consia.battery.app.handlers.wifi.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.constants.entities.PropertyEntityConstants;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.handlers.wifi.WifiHandler;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.receivers.WifiEnableCheckServiceReceiver;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.battery.engine.wifi.WifiEngine;
import com.solmero.consia.battery.engine.wifi.WifiEngineInput;
import com.solmero.consia.battery.engine.wifi.WifiEngineOutput;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class WifiHandlerImpl implements WifiHandler, PropertyEntityConstants {

    private final static Logger logger = LoggerFactory.getLogger();
    /**
     * Context supplies system services and sends broadcasts; the database supplies every DAO read
     * or written here.
     */
    private final Context context;
    private final BatteryAppDatabase db;

    public WifiHandlerImpl(Context context, BatteryAppDatabase dbHelper) {
        this.context = context;
        this.db = dbHelper;
    }

    @Override
    public WifiEngineInput constructWifiEngineInput() throws PersistenceException {
        // Creates a new input over the key-value, global refresh state and property DAOs on each
        // call.
        return new WifiEngineInputImpl(context, db.getKeyValueDao(), db.getGlobalRefreshStateDao(), db.getPropertyDao());
    }

    @Override
    public boolean handleWifi(WifiEngine wifiEngine, ConsiaAPI consiaApi, PropertyInterface properties)
            throws PersistenceException, SQLException, EngineException {
        WifiEngineInput wifiEngineInput = constructWifiEngineInput();
        //get lastEngineRunAction before input is changing
        String lastEngineRunAction = wifiEngineInput.getGlobalRefreshState().getLastRanAction();
        logger.d("WifiHandler:Calling Engine:");
        // The engine returns its own GlobalRefreshStateEntity, and that entity's last-ran action,
        // not the input's, decides below what is done to the radio.
        WifiEngineOutput wifiEngineOutput = wifiEngine.run(consiaApi, wifiEngineInput, properties);
        logger.d("WifiHandler:Engine returned: %s", wifiEngineOutput);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Result of the pass: the setWifiEnabled return value for ENABLE or DISABLE, or true when
        // no action is needed.
        boolean iWifiTaskSucceed = false;
        GlobalRefreshStateEntity grsEntity = wifiEngineOutput.getGlobalRefreshState();
        String engineLastRanAction = grsEntity.getLastRanAction();

        // The currently stored alarm mode, compared below with the engine's requested mode so that
        // the alarm is re-armed only when the two differ.
        String wifiServiceAlarmModePropStr = db.getKeyValueDao().getStringValue("WIFI_SERVICE_ALARM_MODE");

        if (WifiEngineOutput.Action.ENABLE.name().equals(engineLastRanAction)) {
            iWifiTaskSucceed = wifiManager.setWifiEnabled(true);
            grsEntity.setLastRanAction(WifiEngineOutput.Action.ENABLE.name());
            // The delayed check receives the action captured from the input before the engine ran,
            // not the new ENABLE.
            new IntentSender().send(lastEngineRunAction);
            logger.d("WifiHandler: WIFI has been enabled, success:%b", iWifiTaskSucceed);
        } else if (WifiEngineOutput.Action.DISABLE.name().equals(engineLastRanAction)) {
            iWifiTaskSucceed = wifiManager.setWifiEnabled(false);
            grsEntity.setLastRanAction(WifiEngineOutput.Action.DISABLE.name());
            logger.d("WifiHandler: WIFI has been disabled, success:%b", iWifiTaskSucceed);
        } else {
            // Any other action, including null, leaves the radio untouched and counts as success.
            iWifiTaskSucceed = true;
            logger.d("WifiHandler: No action taken for WIFI");
        }

        // A null stored mode counts as different and causes a reschedule. Enum.valueOf throws
        // IllegalArgumentException if the engine's string is not a WifiServiceAlarmMode constant,
        // and the Scheduler then re-arms the Wi-Fi service alarm for the new mode.
        if (!wifiEngineOutput.getWifiServiceAlarmMode().equals(wifiServiceAlarmModePropStr)) {
            // reset alarm
            BatteryAppConstants.WifiServiceAlarmMode wifiServiceAlarmMode = Enum.valueOf(
                    BatteryAppConstants.WifiServiceAlarmMode.class, wifiEngineOutput.getWifiServiceAlarmMode());
            logger.i("WifiHandlerImpl.handleWifi: scheduling WifiService to mode:" + wifiServiceAlarmMode);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Scheduler scheduler = new Scheduler(alarmManager);
            scheduler.scheduleWifiService(context, wifiServiceAlarmMode);
        }

        // The old user-control flag is read before updateStateAndLogs stores the engine's state,
        // so it can be compared with the new one.
        boolean oldWifiUserOverrideFlag = wifiEngineInput.getGlobalRefreshState().isUserControl();
        updateStateAndLogs(wifiEngineInput, wifiEngineOutput, grsEntity);
        boolean newWifiUserOverrideFlag = wifiEngineOutput.getGlobalRefreshState().isUserControl();

        //track wifi user override changes/triggers
        if (!oldWifiUserOverrideFlag && newWifiUserOverrideFlag){
            //user override flag is currently ON but is OFF in previous state. Increment the override counter
            incrementWifiUserOverrideChange();
        } else if (wifiEngineOutput.isWifiUserOverrideTriggeredOff()){
            //BE has been overriddin  by user, increment the counter
            incrementWifiUserOverrideChange();
        }

        // Any change of the user-control flag, on or off, sends the ongoing-notification update,
        // while the counter above counts only off-to-on changes and the engine's trigger-off flag.
        if (oldWifiUserOverrideFlag != wifiEngineOutput.getGlobalRefreshState().isUserControl()){
            Intent i = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
            context.sendBroadcast(i);
        }
        return iWifiTaskSucceed;
    }

    /**
     * Reads the counter from the property store and stores it plus one, while a negative value
     * restarts it at 1. For example, 4 becomes "5" and -1 becomes "1". Exceptions are logged and
     * swallowed, so counting cannot abort handleWifi.
     */
    private void incrementWifiUserOverrideChange() {
        //BE has been overriddin  by user, increment the counter
        try {
            int wifiUserOverrideTriggerCounter = db.getPropertyDao().getIntValue("WIFI_USER_OVERRIDE_CHANGE_COUNT");
            if (wifiUserOverrideTriggerCounter >= 0){
                wifiUserOverrideTriggerCounter++;
                db.getPropertyDao().setUserValue("WIFI_USER_OVERRIDE_CHANGE_COUNT", String.valueOf(wifiUserOverrideTriggerCounter));
            } else {
                db.getPropertyDao().setUserValue("WIFI_USER_OVERRIDE_CHANGE_COUNT", "1");
            }
        } catch (Exception e){
            logger.e("WifiHandler.incrementWifiUserOverrideChange: Unable to increment wifi user override change", e);
        }
    }

    /**
     * Steps run in order: stats, then refresh state, then logs and notifications. A
     * PersistenceException or SQLException from a DAO or a flag read propagates to the caller, and
     * earlier writes are not undone here.
     */
    private void updateStateAndLogs(WifiEngineInput wifiEngineInput, WifiEngineOutput wifiEngineOutput,
                                             GlobalRefreshStateEntity grsEntity) throws PersistenceException, SQLException {
        final long startTime = System.currentTimeMillis();
        List<KeyValueEntity> keyValueEntResults = buildStats(wifiEngineOutput);
        db.getKeyValueDao().batchUpdate(keyValueEntResults);

        // Store global refresh state.
        grsEntity.setId(wifiEngineInput.getGlobalRefreshState().getId());
        // The engine's entity was given the input row's id just above, so this update targets the
        // row the input was loaded from.
        db.getGlobalRefreshStateDao().update(grsEntity);
        //Log Consia api
        if (logBEApiLogs()){
            db.getBEConsiaCallLogDao().create(wifiEngineOutput.getBEConsiaApiLogs());
        }
        Collection<BELogEntity> beLogs = wifiEngineOutput.getBELogs();
        // Action logs and notifications are both skipped when the engine returns null or empty
        // logs, and each is further gated by its own property flag.
        if (beLogs != null && beLogs.size() > 0){
            //Log BE actions
            if (logBeActions()){
                db.getBELogDao().create(beLogs);
            }
            //send notification for user alert
            if (isNotificationEnabled()){
                addNotification(beLogs);
            }
        }
        logger.d("WifiHandler:updateStateAndLogs took (ms): %d", (System.currentTimeMillis() - startTime));
    }

    /**
     * Shows the transient notification for one log id through the two-argument broadcast, without
     * the debug extras that addNotification adds.
     */
    protected void sendNotification(int belog_id){
        BeNotificationManager.displayNotification(context, belog_id);
    }

    /**
     * Packs the engine's stats into key-value entities for a single batchUpdate. The alarm mode is
     * not among these keys, so the stored mode compared in handleWifi is not updated here.
     */
    private static List<KeyValueEntity> buildStats(WifiEngineOutput wifiEngineOutput) {
        List<KeyValueEntity> keyValueEntResults = Lists.newArrayList(
                new KeyValueEntity("ARRIVE_CURRENT_PLACE_TIME", wifiEngineOutput.getArriveCurrentPlaceTime()),
                new KeyValueEntity("IGNORE_PREDICTIONS_ON_VISIT", wifiEngineOutput.getIgnorePredictionsOnVisit()),
                new KeyValueEntity("PREDICTIONS_TRUE_SINCE", wifiEngineOutput.getPredictionsTrueSince()),
                new KeyValueEntity("LAST_WIFI_ON_CONNECTED_LOGGED", wifiEngineOutput.isLastWifiOnConnectedLogged()),
                new KeyValueEntity("LAST_WIFI_AVAILABLE_IN_ALLOWED_DURATION_LOGGED",
                        wifiEngineOutput.isLastWifiAvailableInAllowedDurationLogged()),
                new KeyValueEntity("LAST_WIFI_ON_PREDICT_AVAIL_NOVISIT_LOGGED",
                        wifiEngineOutput.isLastWifiOnPredictAvailNoVisitLogged()),

                new KeyValueEntity("LAST_CONNECTED_TIME", wifiEngineOutput.getLastConnectedTime()),
                new KeyValueEntity("LAST_CONNECTED_SSID", wifiEngineOutput.getLastConnectedSSID()),
                new KeyValueEntity("LAST_CONNECTED_TO_INTERNET", wifiEngineOutput.getLastConnectedToInternet()),

                new KeyValueEntity("WIFI_USER_OVERRIDE_TRIGGER_OFF_FLAG", wifiEngineOutput.isWifiUserOverrideTriggeredOff()),
                new KeyValueEntity("WIFI_USER_OVERRIDE_TRIGGER_LAST_TIMESTAMP", wifiEngineOutput.getWifiUserOverrideTriggeredTimestamp())
        );

        return keyValueEntResults;
    }

    /**
     * Defaults to false, so a failed property read suppresses notifications instead of failing the
     * pass.
     */
    private boolean isNotificationEnabled() {
        boolean isNotificationEnabled = false;
        try {
            // Notify BE actions
            isNotificationEnabled = db.getPropertyDao().getBooleanValue("NOTIFY_BE_ACTIONS");
        } catch (Exception e) {
            logger.e("WifiHandler.isNotificationEnabled:"+e.getMessage(), e);
        }
        return isNotificationEnabled;
    }

    /**
     * Sends one broadcast per log entry, with text built as action ref + " / " + detail. An
     * exception stops the remaining entries and is only logged.
     */
    private void addNotification(Collection<BELogEntity> beLogs) {
        try {
            for (BELogEntity beLog : beLogs) {

                String notificationText = beLog.getActionRef() + " / " + beLog.getDetail();
                // The entry's long id becomes the notification id, so each entry gets its own
                // notification. The cast keeps only the low 32 bits, so ids above
                // Integer.MAX_VALUE wrap around.
                int id = (int)beLog.getId();
                Bundle extras = new Bundle();
                extras.putBoolean("INTENT_NOTIFICATION_EXTRA_IS_DEBUG", true);
                extras.putString("INTENT_NOTIFICATION_EXTRA_TICKER_TEXT", "Battery Extender - Wi-Fi");
                extras.putString("INTENT_NOTIFICATION_EXTRA_CONTENT_TEXT", notificationText);
                BeNotificationManager.displayNotification(context, id, extras);
            }
        } catch (Exception e) {
            logger.e("WifiHandler.addNotification:"+e.getMessage(), e);
        }
    }

    /**
     * Unlike isNotificationEnabled, these flag reads are not caught, so a PersistenceException
     * here aborts updateStateAndLogs.
     */
    private boolean logBeActions() throws PersistenceException {
        return db.getPropertyDao().getBooleanValue("LOG_BE_ACTIONS");
    }
    private boolean logBEApiLogs() throws PersistenceException {
        return db.getPropertyDao().getBooleanValue("LOG_API");
    }

    /**
     * Non-static inner class, so it uses the handler's context and db directly.
     */
    public class IntentSender {

        public void send(String lastEngineRunAction) throws PersistenceException {
            //test if wifi state is changing correctly
            delayThenTestWifiState(lastEngineRunAction);
        }

        /**
         * Delays and then verify if wifi state is changes as expected!
         * @throws PersistenceException
         */
        private boolean delayThenTestWifiState(String lastEngineRunAction) throws PersistenceException {
            PropertyInterface properties = db.getPropertyDao();
            // The check is scheduled only when WIFI_TEST_ENABLED is set, but the delay is read
            // either way.
            boolean enabled = properties.getBooleanValue("WIFI_TEST_ENABLED");
            long delay = properties.getLongValue("WIFI_TEST_DELAY_IN_MILLIS");
            if (!enabled) {
                logger.d("Testing is disabled. Service will not run.");
            } else {
                try {
                    logger.d("Preparing Intent to check Wifi");
                    Intent intent = new Intent(context, WifiEnableCheckServiceReceiver.class);
                    Bundle extras = new Bundle();
                    extras.putString("EXTRAS_LAST_RUN_ACTION", lastEngineRunAction);
                    intent.putExtras(extras);
                    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
                    // every call with new extras. Because AlarmManager.set replaces an alarm for a
                    // matching PendingIntent, a later enable replaces any pending check.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    logger.d("Setting schedule to check Wifi");
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP fires at wall-clock now plus delay and wakes the device. For
                    // example, a delay of 30000 fires about 30 seconds later.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
                } catch (Exception e) {
                    logger.e("WifiHandler.delayThenTestWifiState:", e);
                }
                logger.d("Done setup to check Wifi");
            }
            // Returns true whether or not a check was scheduled, and send ignores the value.
            return true;
        }

    }
}
