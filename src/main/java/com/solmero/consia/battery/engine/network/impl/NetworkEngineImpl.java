/*
 * Decides each run whether mobile LTE data should be turned on, turned off or left as it is, and
 * records that decision in the shared refresh state. run copies the input into fields, then
 * runThroughFlow checks, in order: network management enabled, mobile internet on, charging, and
 * Wi-Fi connected. If none of those settles it, networkInactivityShutdownFlow applies the
 * inactivity-shutdown checks and falls through to stateChangingFlow for the movement, polling and
 * timing checks. Each path ends in exactly one setNoActionResult, setEnableLTEResult or
 * setDisabledLTEResult call. The skip times, the shutdown flag and the last-off time are handed
 * back in the output so that the next run can continue from them.
 */
package com.solmero.consia.battery.engine.network.impl;

import com.solmero.consia.battery.app.data.Properties;
import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.battery.engine.EngineWithLocation;
import com.solmero.consia.battery.engine.network.NetworkEngine;
import com.solmero.consia.battery.engine.network.NetworkEngineInput;
import com.solmero.consia.battery.engine.network.NetworkEngineOutput;
import com.solmero.consia.client.queryapi.ApiEnums;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.PhoneResult;

public class NetworkEngineImpl extends EngineWithLocation implements NetworkEngine {

    /**
     * 5 * 60 * 1000 = 300,000 ms; this is the polling window opened when LTE is re-enabled after
     * being off long enough (D11).
     */
    private static final long NETWORK_POLL_DURATION_05 = 5 * 60 * 1000; // 5min polling
    private NetworkEngineInput networkEngineInput;

    private boolean lteConnected;
    /**
     * Whether LTE is currently shut down for inactivity; it is read from the input and flipped by
     * start/stopNetworkInactivityShutdown.
     */
    private boolean networkInactivityShutdownActive;
    private long lastTimeLTETurnedOff;
    private long lastTimeLTEConnected;
    /**
     * Epoch-ms time before which the D7/D4 checks are skipped; it is returned in the output so the
     * skip spans runs.
     */
    private long skipD7D4UntilTime;
    private long skipD5UntilTime;

    public NetworkEngineImpl(ConsiaAPI predictManager, Properties propsManager) {
        super(predictManager, propsManager);
    }

    @Override
    public NetworkEngineOutput run(ConsiaAPI predictManagerWrapper, NetworkEngineInput networkEngineInput, Properties propsManagerWrapper) throws EngineException {
        // Every per-run field is overwritten here before the flow starts, so nothing from an
        // earlier call leaks in; the helpers below read these fields.
        this.networkEngineInput = networkEngineInput;

        this.networkInactivityShutdownActive = networkEngineInput.isNetworkInactivityShutdownActive();
        this.lastTimeLTETurnedOff = networkEngineInput.getLastTimeLTETurnedOff();
        this.lteConnected = networkEngineInput.isLTEConnected();
        // While LTE is connected the last-connected time becomes now, which keeps
        // lteNotConnectedForPeriod false for this run.
        this.lastTimeLTEConnected = (lteConnected ? getTimeNow() : networkEngineInput.getLastTimeConnectedToLTE());
        this.skipD7D4UntilTime = networkEngineInput.getSkipD7D4UntilTime();
        this.skipD5UntilTime = networkEngineInput.getSkipD5UntilTime();
        this.globalRefreshState = networkEngineInput.getGlobalRefreshState();

        runThroughFlow();

        // The output carries the fields as the flow left them, including any updated skip times
        // and last-off time.
        return new NetworkEngineOutputImpl(globalRefreshState, BEConsiaApiLogs, beLogList, networkInactivityShutdownActive, lastTimeLTETurnedOff, skipD7D4UntilTime, skipD5UntilTime, lastTimeLTEConnected);
    }

    /**
     * The order sets priority: a disabled property or disabled mobile internet stops everything,
     * and charging or Wi-Fi keeps LTE on before any inactivity logic runs.
     */
    private void runThroughFlow() throws EngineException {

        if (!networkManagementEnabled()) { // D1
            logger.d("NOT Allowed To Manage, network Management Disabled");
            setNoActionResult(false, "property 'NETWORK_MGMT_ENABLED' set to false");
            return;
        }


        if (!isMobileInternetEnabled()) {
            logger.d("NOT Allowed To Manage, Mobile internet is disabled on device");
            setNoActionResult(false, "Mobile internet is disabled on device");
            return;
        }

        // While charging, LTE is only ever switched on or left on, never turned off.
        if (isCharging()) {
            if (isLTEEnabled()) { // Do nothing
                logger.d("LTE enabled and phone charging, so do nothing");
                setNoActionResult(false, "LTE enabled and phone charging");
            } else { // If disabled turn on
                logger.d("LTE disabled and phone charging, so enable LTE");
                setEnableLTEResult("LTE disabled and phone charging"); // D2
            }
            return;
        }

        // Phone is Not charging
        if (isWifiConnected()) { // D3
            if (isLTEEnabled()) { // Do nothing
                logger.d("LTE enabled and Wifi Connected, so do nothing");
                setNoActionResult(false, "LTE enabled and Wifi Connected");
            } else {
                // If disabled turn on
                logger.d("LTE disabled and Wifi Connected, so enable LTE");
                setEnableLTEResult("LTE disabled and Wifi Connected");
            }
            return;
        }
        // No Wifi connected
        networkInactivityShutdownFlow(); // D7, D4


    }

    /**
     * With inactivity shutdown disabled, only stateChangingFlow decides; otherwise D5 handles the
     * shutdown-active case and D7/D4 the inactive case.
     */
    private void networkInactivityShutdownFlow() throws EngineException {
        // No Wifi connected
        if (!networkInactivityShutdownEnabled()) { // E1
            stateChangingFlow(); // D8
            return;
        }

        // network Inactivity Shutdown Enabled
        if (isNetworkInactivityShutdownActive()) { // D5
            // While the D5 skip window is open, the run takes no action and does not fall through
            // to stateChangingFlow.
            if (!skipD5()) { // E4

                // A positive prediction ends the shutdown and enables LTE; the skip window then
                // stops the prediction from being queried again immediately.
                if (usePhoneInNext(getLongProperty("NETWORK_BGDATA_ON_INACTIVE_SHORT_PREDICT_DURATION"))) { // D6
                    stopNetworkInactivityShutdown("D5"); // A3

                    updateSkipD5Time();
                    setEnableLTEResult("D5 true"); // A0

                    return;
                }
                // A negative prediction also opens the skip window, so the prediction is next
                // queried after NETWORK_SKIP_D5_DURATION.
                updateSkipD5Time();
                setNoActionResult(false, "D5 false, device not predicted to be used in next 10 mins, doing nothing");
                return;
            } else {
                setNoActionResult(false, "Skipping D5, doing nothing");
                return;
            }
        }

        // Network inactivity shutdown not Active
        if (!skipD7D4()) { // E2, E5
            if (deviceUsedInLast(getLongProperty("NETWORK_BGDATA_OFF_INACTIVE_LONG_DURATION"))) { // D7
                logger.d("device Used recently D7");

                // The device counts as active if it was used within the short window or is
                // predicted to be used soon; only then is the usual state logic applied.
                if (deviceUsedInLast(getLongProperty("NETWORK_BGDATA_OFF_INACTIVE_SHORT_DURATION")) || // D4
                        usePhoneInNext(getLongProperty("NETWORK_BGDATA_OFF_INACTIVE_SHORT_PREDICT_DURATION"))) { // D4
                    // device Used recently or predicted to be used
                    updateSkipD7D4Time();
                    stateChangingFlow(); // D8
                } else {
                    // Used within the long window but neither within the short one nor predicted
                    // soon: LTE is shut down for inactivity and switched off.
                    startNetworkInactivityShutdown("D7 & D4 true"); // A1

                    updateSkipD7D4Time();
                    setDisabledLTEResult("D7 & D4 true"); // A2
                }
            } else {
                // Not used at all within the long window: LTE is shut down for inactivity straight
                // away.
                startNetworkInactivityShutdown("D7 false"); // A1

                updateSkipD7D4Time();
                setDisabledLTEResult("D7 false"); // A2
            }
        } else {
            stateChangingFlow(); // D8
        }

    }

    private boolean skipD5() {
        // Example: skipD5UntilTime 1,900,000 with now 1,500,000 gives true (skip); at now
        // 1,900,000 it gives false.
        return skipD5UntilTime > getTimeNow();
    }

    private void updateSkipD5Time() throws EngineException {
        // Example: now 1,000,000 with a property of 900,000 skips D5 until 1,900,000.
        skipD5UntilTime = getTimeNow() + getLongProperty("NETWORK_SKIP_D5_DURATION");
    }

    private boolean skipD7D4() {
        return skipD7D4UntilTime > getTimeNow();
    }

    private void updateSkipD7D4Time() throws EngineException {
        skipD7D4UntilTime = getTimeNow() + getLongProperty("NETWORK_SKIP_D7_D4_DURATION");
    }

    /**
     * With LTE on, it turns LTE off only after polling has expired without a connection, or when
     * stationary and unconnected for long enough; with LTE off, it turns LTE on when moving or
     * after a long enough off period.
     */
    private void stateChangingFlow() throws EngineException {
        if (isLTEEnabled()) { // E6
            if (isPolling()) { // D10
                // The polling flag is cleared once the window has passed, whether or not LTE is
                // then turned off.
                if (isPollingElapsed()) {
                    stopPolling();

                    if (lteConnected) {
                        setNoActionResult(false, "Polling over but LTE connected, doing nothing");
                    } else {
                        setDisabledLTEResult("Polling over and LTE not connected"); // A2
                    }
                } else {
                    setNoActionResult(false, "Still polling, doing nothing");
                }
            } else {
                // LTE is turned off only if the device is stationary and has had no LTE connection
                // for NETWORK_LTE_NOT_CONNECTED_FOR_DURATION.
                if (moving() || !lteNotConnectedForPeriod()) { // D8
                    setNoActionResult(false, "D8 false, doing nothing");
                } else {
                    setDisabledLTEResult("D8"); // A2
                }
            }
        } else { // LTE OFF
            if (moving()) { // D9
                setEnableLTEResult("D9"); // A0
            } else if (wasLteDisabledForPeriod()) { // D11
                startPolling(NETWORK_POLL_DURATION_05); // A5
                setEnableLTEResult("D11"); // A0
            } else {
                setNoActionResult(false, "D9, D10 & D11 false, doing nothing");
            }
        }
    }

    /**
     * Reads the refresh state from the input, whose polling-until time was set by startPolling in
     * an earlier run.
     */
    private boolean isPollingElapsed() {
        return networkEngineInput.getGlobalRefreshState().getPollingUntilDate() < getTimeNow();
    }

    private boolean isPolling() {
        return networkEngineInput.getGlobalRefreshState().isPolling();
    }

    /**
     * Example: now 1,000,000 with 300,000 gives pollingSince 1,000,000 and pollingUntil 1,300,000.
     */
    private void startPolling(long pollingDuration) {
        long timeNow = getTimeNow();
        globalRefreshState.setPollingSinceDate(timeNow);
        globalRefreshState.setPolling(true);
        globalRefreshState.setPollingUntilDate(timeNow + pollingDuration);
    }

    private void stopPolling() {
        globalRefreshState.setPolling(false);
    }

    private boolean lteNotConnectedForPeriod() throws EngineException {
        // Example: last connected at 1,000,000, a duration of 600,000 and now 1,700,000 give
        // 1,600,000 < 1,700,000, so true.
        return (lastTimeLTEConnected + getLongProperty("NETWORK_LTE_NOT_CONNECTED_FOR_DURATION")) < getTimeNow();
    }

    private boolean wasLteDisabledForPeriod() throws EngineException {
        // Uses lastTimeLTETurnedOff, which setDisabledLTEResult resets to now, so this stays false
        // right after a disable.
        return (lastTimeLTETurnedOff + getLongProperty("NETWORK_LTE_DISABLED_FOR_DURATION")) < getTimeNow();
    }

    private boolean isWifiConnected() {
        return networkEngineInput.isWifiConnected();
    }

    private boolean moving() throws EngineException {
        // The device counts as moving when it has no visit or the visit start no longer matches
        // the recorded arrival time.
        return isNoVisit() || hasLocationChanged();
    }

    protected boolean hasLocationChanged() throws EngineException {

        // Any difference between the predicted visit start and the stored arrival time counts as a
        // change of location.
        return getVisitStartTimeFromPredict() != getSystemTimeInCurrentPlace();
    }

    protected long getSystemTimeInCurrentPlace() {
        return networkEngineInput.getArriveCurrentPlaceTime();
    }

    private boolean isNetworkInactivityShutdownActive() {
        return networkInactivityShutdownActive;
    }

    public void setNetworkInactivityShutdownActive(boolean active) {
        networkInactivityShutdownActive = active;
    }

    private void stopNetworkInactivityShutdown(String actionRef) throws EngineException {
        logger.d("Stop network inactivity shutdown");
        globalRefreshState.setStopInactivityShutdownSinceDate(getTimeNow());
        setNetworkInactivityShutdownActive(false);

        logToBELog("BE", "NETWORK", "NETWORK INACTIVITY SHUTDOWN ENDED", actionRef);
    }

    private void startNetworkInactivityShutdown(String actionRef) throws EngineException {
        logger.d("Start network inactivity shutdown");
        globalRefreshState.setEnterInactivityShutdownSinceDate(getTimeNow());
        setNetworkInactivityShutdownActive(true);

        logToBELog("BE", "NETWORK", "NETWORK INACTIVITY SHUTDOWN STARTED", actionRef);
    }

    private boolean networkInactivityShutdownEnabled() throws EngineException {
        return getBooleanProperty("NETWORK_INACTIVITY_SHUTDOWN_ENABLED");
    }

    /**
     * Records a "preserve" action that matches the current LTE state; the BE log entry is written
     * only when logAction is true.
     */
    private void setNoActionResult(boolean logAction, String actionRef) {
        globalRefreshState.setLastRanDate(getTimeNow());
        globalRefreshState.setActionRef(actionRef);

        String action;

        if (isLTEEnabled()) {
            globalRefreshState.setLastRanAction(NetworkEngineOutput.Action.ENABLE_PRESERVE.name());
            logger.d("Result Action is ENABLE_PRESERVE LTE");
            action = "LEAVE_ON_LTE";
        } else {
            globalRefreshState.setLastRanAction(NetworkEngineOutput.Action.DISABLE_PRESERVE.name());
            logger.d("Result Action is DISABLE_PRESERVE LTE");
            action = "LEAVE_OFF_LTE";
        }
        if (logAction) {
            logToBELog("BE", "NETWORK", action, actionRef);
        }
    }

    private void setEnableLTEResult(String actionRef) {
        globalRefreshState.setLastRanDate(getTimeNow());
        globalRefreshState.setLastRanAction(NetworkEngineOutput.Action.ENABLE.name());
        globalRefreshState.setActionRef(actionRef);

        logToBELog("BE", "NETWORK", "ON", actionRef);
        logger.d("Result Action is ENABLE LTE");
    }

    private void setDisabledLTEResult(String actionRef) {
        globalRefreshState.setLastRanDate(getTimeNow());
        globalRefreshState.setLastRanAction(NetworkEngineOutput.Action.DISABLE.name());
        globalRefreshState.setActionRef(actionRef);
        // This timestamp is returned in the output and starts the D11 off-period that
        // wasLteDisabledForPeriod measures.
        lastTimeLTETurnedOff = getTimeNow();

        logToBELog("BE", "NETWORK", "OFF", actionRef);
        logger.d("Result Action is DISABLE LTE");
    }

    private boolean isLTEEnabled() {
        return networkEngineInput.isLTEEnabled();
    }

    private boolean isCharging() {
        return networkEngineInput.isCharging();
    }

    protected boolean networkManagementEnabled() throws EngineException {
        return getBooleanProperty("NETWORK_MGMT_ENABLED");
    }

    protected boolean isMobileInternetEnabled() throws EngineException {
        return networkEngineInput.isMobileInternetEnabled();
    }

    @Override
    protected boolean userInControl() {
        return networkEngineInput.getGlobalRefreshState().isUserControl();
    }

    @Override
    protected long userControlUntilDate() {
        return networkEngineInput.getGlobalRefreshState().getUserControlUntilDate();
    }

    /**
     * Returns false if the call fails with ConsiaException; both success and failure are added to
     * the API log with the duration queried.
     */
    private boolean usePhoneInNext(long duration) {
        boolean result = false;

        try {
            PhoneResult phone = predictManager.usePhoneInNext(duration).response();
            Boolean use = phone.getUse();

            addApiLog("usePhoneInNext", String.valueOf(duration), "", String.valueOf(use),true,0);
            result = use;

        } catch (ConsiaException e) {
            logger.e("Error returned from Consia: " + e.getMessage(), e);

            addApiLog("usePhoneInNext", String.valueOf(duration), "", e.getMessage(),false,0);
        }

        return result;
    }

    /**
     * Asks whether any event of type ANYTHING happened within the duration; it returns false on a
     * ConsiaException and logs the call either way.
     */
    private boolean deviceUsedInLast(long duration) {
        boolean result = false;

        try {

            Boolean used = predictManager.queryEvent(ApiEnums.EventType.ANYTHING.name(), duration).response();

            addApiLog("queryEvent", ApiEnums.EventType.ANYTHING.name(), String.valueOf(duration), String.valueOf(used),true,0);
            result = used;
        } catch (ConsiaException e) {
            logger.e("Error returned from Consia: " + e.getMessage(), e);

            addApiLog("queryEvent", ApiEnums.EventType.ANYTHING.name(), String.valueOf(duration), e.getMessage(),false,0);

        }

        return result;
    }

}
