/*
 * Decides on each run whether the engine should turn Wi-Fi on, turn it off or leave it as it is,
 * using location predictions, the user's manual overrides and a polling window. run copies the
 * input's flags and refresh state into fields and a fresh GlobalRefreshStateEntity. It then checks
 * in turn: whether management is allowed, whether the user holds control, whether the user changed
 * Wi-Fi by hand, and whether Wi-Fi is already connected. Otherwise nextBlock hands off to
 * wifiOnToOff or wifiOffToOn. Each path records its decision through setWifiOnResult,
 * setWifiOffResult or setNoActionResult, and the updated entity and tracking fields go back in a
 * WifiEngineOutputImpl. The helper methods read wifiEngineInput and globalRefreshState, so they
 * work only after run has assigned both.
 */
package com.solmero.consia.battery.engine.wifi.impl;

import com.google.common.base.Supplier;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.constants.entities.PropertyEntityConstants;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.engine.EngineException;
import com.solmero.consia.battery.engine.EngineWithLocation;
import com.solmero.consia.battery.engine.wifi.WifiEngine;
import com.solmero.consia.battery.engine.wifi.WifiEngineInput;
import com.solmero.consia.battery.engine.wifi.WifiEngineOutput;
import com.solmero.consia.battery.engine.wifi.WifiState;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.LocationDetails;
import com.solmero.consia.data.PropertyInterface;

/**
 * Keeps the state of one decision in instance fields: run overwrites most of them from each input,
 * while paywallCheckFail keeps whatever value an earlier run left on this object.
 */
public class WifiEngineImpl extends EngineWithLocation implements WifiEngine, PropertyEntityConstants {

	/**
	 * Durations in milliseconds: 120000 is 2 minutes, the fixed poll length for A6, and 300000 is
	 * 5 minutes, the poll length used when reading a property throws.
	 */
	private static final long WIFI_POLL_DURATION_02 = 120000L;
	private static final long WIFI_POLL_DURATION_05 = 300000L;


  /**
   * 900000 ms is 15 minutes; it is the A6 poll interval and the fallback in
   * getWifiOverrideTriggerDuration.
   */
  private static final long WIFI_POLL_INTERVAL_15 = 900000L;

	/**
	 * 3600000 ms is 60 minutes, the poll interval used when WIFI_POLL_INTERVAL is missing or
	 * cannot be read.
	 */
	private static final long WIFI_POLL_INTERVAL_60 = 3600000L;


  /**
   * Action references that go into the results; getWifiPollDuration matches them with startsWith,
   * so a longer reference that begins with A5 or A6 gets the same duration.
   */
  private static final String POLL_CHECK_ACTION_REF_A5 = "A5";
  private static final String POLL_CHECK_ACTION_REF_A6 = "A6";
  private static final String POLL_CHECK_ACTION_REF_A8 = "A8";
  private static final String POLL_CHECK_ACTION_REF_A9 = "A9";

  public WifiEngineImpl(ConsiaAPI consiaApi, PropertyInterface propertyInterface) {
    super(consiaApi, propertyInterface);
  }

  /**
   * Assigned at the start of run; isEnabled, isConnected and the override checks all read from it.
   */
  private WifiEngineInput wifiEngineInput;

  /**
   * Visit start time for which predictions are to be ignored; wifiOnToOff sets it once predictions
   * have stayed true for too long, and the caller gets it back in the output.
   */
  private long ignorePredictionsOnVisit;
  /**
   * This is set to true if the current visit start time matches getIgnorePredictionsOnVisit
   */
  private boolean overRulePredictions;

  /**
   * Time when the A4 prediction first came out true, or -1 when it is not currently true.
   */
  private long predictionsTrueSince;

  /**
   * Copied from the input's refresh state; the A1 branch reads this copy, while isPolling() reads
   * the live entity.
   */
  boolean isPolling;

  private long pollingUntilDate;

  /**
   * Once-only logging flags: each one turns true when its event is logged to BE, and it resets
   * when the condition ends, so each stretch is logged a single time.
   */
  private boolean lastWifiOnConnectedLogged;
  private boolean lastWifiAvailableInAllowedDurationLogged;
  private boolean lastWifiOnPredictAvailNoVisitLogged;
  /**
   * Set to the current time while connected; the A11 and A7 timing checks measure from it.
   */
  private long lastConnectedTime;
  private String lastConnectedSSID;
  private boolean lastConnectedToInternet;

  /**
   * While the hotspot is on, run skips all management and only records a no-action result.
   */
  private boolean isWifiHotspotEnabled;

  /**
   * Pending user switch-off: the flag and timestamp are set when the user turns Wi-Fi off, and the
   * duration says how long to wait before handing control to the user (A3).
   */
  private boolean wifiUserOverrideTriggerOff;
  private long wifiUserOverrideTriggerLastTimestamp;
  private long wifiUserOverrideTriggerDuration;

  /**
   * Reset to FREQUENT each run; it becomes CANCEL when connected, or INFREQUENT when a visit has
   * gone without Wi-Fi past WIFI_SERVICE_NO_WIFI_DURATION.
   */
  private String wifiServiceAlarmMode;

  /**
   * Set only by isConnectedToInternet and read only in the location-change branch of run.
   */
  private boolean paywallCheckFail; // set when the internet check fails, so a location change does not reset polling

  @Override
  public WifiEngineOutput run(ConsiaAPI consiaApi, WifiEngineInput input, PropertyInterface propertyInterface) throws EngineException {
    logger.d("%s started Run method.", WifiEngineImpl.class.getName());

    wifiEngineInput = input;

    ignorePredictionsOnVisit = input.getIgnorePredictionsOnVisit();
    // Predictions are skipped for the current visit when the stored visit matches, for example a
    // stored 1000 and a predicted visit start of 1000.
    overRulePredictions = (ignorePredictionsOnVisit == getVisitStartTimeFromPredict());
    predictionsTrueSince = input.getPredictionsTrueSince();

    boolean userControl = input.getGlobalRefreshState().isUserControl();
    long userControlSinceDate = input.getGlobalRefreshState().getUserControlSinceDate();
    long userControlUntilDate = input.getGlobalRefreshState().getUserControlUntilDate();
    boolean userControlUntilMove = input.getGlobalRefreshState().isUserControlUntilMove();

    long pollingSinceDate = input.getGlobalRefreshState().getPollingSinceDate();
    isPolling = input.getGlobalRefreshState().isPolling();
    pollingUntilDate = input.getGlobalRefreshState().getPollingUntilDate();

    // Builds the output entity: user-control and polling values come from the input, and the other
    // slots start as null or -1L until a result method fills in the last-ran data.
    globalRefreshState = new GlobalRefreshStateEntity("WIFI", userControl, userControlSinceDate, userControlUntilDate, userControlUntilMove, pollingSinceDate, null, -1L, isPolling, pollingUntilDate, -1L, -1L);

    this.lastWifiOnConnectedLogged = input.isLastWifiOnConnectedLogged();
    this.lastWifiAvailableInAllowedDurationLogged = input.isLastWifiAvailableInAllowedDurationLogged();
    this.lastWifiOnPredictAvailNoVisitLogged = input.isLastWifiOnPredictAvailNoVisitLogged();
    this.lastConnectedTime = input.getLastConnectedTime();
    this.lastConnectedSSID = input.getLastConnectedSSID();
    this.lastConnectedToInternet = input.getLastConnectedToInternet();

    this.isWifiHotspotEnabled = input.isWifiHotspotEnabled();

    this.wifiUserOverrideTriggerOff = input.isWifiUserOverrideOffTriggered();
    this.wifiUserOverrideTriggerDuration = input.getWifiUserOverrideTriggerTimeout();
    this.wifiUserOverrideTriggerLastTimestamp = input.getLastUserOverrideTriggerTimestamp();

    // Starts every run at FREQUENT, so the CANCEL or INFREQUENT value from an earlier run does not
    // carry over.
    this.wifiServiceAlarmMode = BatteryAppConstants.WifiServiceAlarmMode.FREQUENT.name();

    // PROCESS
    if (wifiManagementEnabled() && !this.isWifiHotspotEnabled) {

      // The user holds control: the engine can take it back only after a minimum time, and then
      // only on a move with the until-move flag set, or once the time limit has passed.
      if (userInControl()) {

        logger.d("User in control");
        //  1. min time exceeded
        long minTimeSinceLastUpdate = getLongProperty("WIFI_USER_OVERRIDE_MINIMUM_DURATION");
        // Strict test on userControlSinceDate plus the minimum: since 10000, minimum 5000 and now
        // 14000 gives 15000 < 14000, which is false, so the run returns early.
        if (!isMinimumTimeLimitExceeded(minTimeSinceLastUpdate)) {
          logger.d("Minimum Time Limit has not been Exceeded");
          setNoActionResult(false, "Minimum Time Limit has not been Exceeded");
          return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
            lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
            lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
        } else {
          logger.d("isMinimumTimeLimitExceeded");
        }

        //  2. location changed AND special location flag, or time limit exceeded
        if ((hasLocationChanged() && isUserControlUntilMove()) || isTimeLimitExceeded()) {
          logger.d("location changed or time limit exceeded");
          // Once control is taken back, the run does not return; it falls through to the normal
          // decision logic below in the same pass.
          takeBackControl();
          logToBELog("BE", "WIFI", "REVERT", "");
        } else {
          logger.d("user still in control");
          setNoActionResult(false, "user still in control");
          return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
            lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
            lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
        }

      } else {

        // The engine holds control: a change by hand is found by comparing the last action the
        // engine recorded with the current Wi-Fi state.
        logger.d("User NOT in control");

        // check if user Wifi state is what we expect and if not give them control ...
        if (hasUserManuallyChangedState()) {
          logger.d("user has manually changed Wi-Fi state,");

          // A switch-off by the user is not handed over at once; it is only flagged here, and a
          // later run gives control once the trigger timeout passes (A3).
          if (userOverrideOff()) {
            logger.d("Flagged for user override OFF.");
            // user has manually entered WIFI_OFF
            // Set flag for later handling :: userOverrideOffTriggered()
            userOverrideOffTriggered();
            setNoActionResult(false, "Flagged for user override OFF.");
            return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
              lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
              lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
          } else if (userOverrideOn()) {
            logger.d("User override ON.");
            // A switch-on with no pending switch-off gives the user control (A2); a switch-on
            // after a pending switch-off only cancels that flag.
            if (!isWifiUserOverrideTriggerOff()) {
              logger.d("No previous trigger for WiFi OFF");
              logger.d("A2 reached");
              // giveUserControl runs before the flags are reset; here userOverrideOn() is true, so
              // getTimeLimit picks WIFI_USER_OVERRIDE_ON_DURATION.
              giveUserControl();
              resetWifiOverrideTriggerStats();
              setNoActionResult(true, "USER", "OVERRIDE", "A2");
              return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
                lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
                lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
            } else {
              logger.d("Previous trigger for WiFi OFF");
              logger.d("Reverted User Override flags. No action done.");
              resetWifiOverrideTriggerStats();
              setNoActionResult(false, "Reverted User Override flags. No action done.");
              return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
                lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
                lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
            }
          }
        } else {
          // No new change by hand, but an earlier switch-off is still pending and Wi-Fi is still
          // off.
          if (isWifiUserOverrideTriggeredOffAndStillOff()) {
            logger.d("Wifi flagged OFF and still OFF");
            if (exceededUserOverrideTriggerTimeout()) {
              logger.d("A3 reached");
              // Wi-Fi is off here, so userOverrideOn() is false inside getTimeLimit, and the user
              // gets WIFI_USER_OVERRIDE_OFF_DURATION.
              giveUserControl();
              resetWifiOverrideTriggerStats();
              setNoActionResult(true, "USER", "OVERRIDE", "A3");
              return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
                lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
                lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
            } else {
              logger.d("User Override not yet timed out.");
              setNoActionResult(false, "User Override not yet timed out.");
              return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
                lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
                lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
            }
          } else {
            logger.d("user has NOT manually changed Wi-Fi state,");
          }
        }

      }

      // process - we do have control
      // 1. Wifi on and connected
      if (isEnabled() && isConnected()) {
        // A1 case: Wi-Fi is enabled and connected, optionally with a working internet check as
        // well.
        logger.d("A1, is enabled and is connected");
        // log once while connected and stop polling if polling was active
        if (!lastWifiOnConnectedLogged) {
          setNoActionResult(true, "A1");
          lastWifiOnConnectedLogged = true;
          // This reads the polling flag copied from the input, so polling started in an earlier
          // run is what gets stopped.
          if (isPolling) {
            stopPolling();
          }
        } else {
          setNoActionResult(false, "A1");
        }
        // While connected, the Wi-Fi service alarm is cancelled, and lastConnectedTime is
        // refreshed for the later A11 and A7 timing.
        this.wifiServiceAlarmMode = BatteryAppConstants.WifiServiceAlarmMode.CANCEL.name();
        lastConnectedTime = System.currentTimeMillis();
      } else {
        // Cleared so the next connection is logged to BE again.
        lastWifiOnConnectedLogged = false;
        logger.d("Not A1, so not enabled or not connected");

        // 2. location changed case
        if (hasLocationChanged()) {
          // After a move, the no-visit message may be logged again at the new place.
          lastWifiOnPredictAvailNoVisitLogged = false;
          // After a failed internet check, polling is kept on a move, so the polling window is not
          // thrown away.
          if (!paywallCheckFail) {
            stopPolling(); // moved location, so reset any polling
          } else {
            logger.d("Behind paywall, not resetting polling flag for move");
          }
          logToBELog("BE", "WIFI", "MOVE", "");

        }else{
          // For example, a visit start of 1,000,000, now 1,700,000 and a property of 600,000 gives
          // 700,000 > 600,000, so the alarm switches to INFREQUENT.
          if (!isNoVisit() && (getTimeNow() - getVisitStartTimeFromPredict()  > getLongProperty("WIFI_SERVICE_NO_WIFI_DURATION"))) {
            this.wifiServiceAlarmMode = BatteryAppConstants.WifiServiceAlarmMode.INFREQUENT.name();
          }
        }

        logger.d("Going to next block.");
        // No connection: decide whether to switch off (Wi-Fi on) or switch on (Wi-Fi off).
        nextBlock();
      }

    } else {
      // Management is disabled or the hotspot is on; this records the reason as a no-action result
      // without changing Wi-Fi.
      logger.d("NOT Allowed To Manage");
      if (!wifiManagementEnabled()) {
        setNoActionResult(false, "property 'WIFI_MGMT_ENABLED' set to false");
      } else if (isWifiHotspotEnabled) {
        setNoActionResult(false, "the phone Wifi Hotspot is Enabled");
      }
    }

    // Common exit; it carries any polling, control or result changes made above.
    return new WifiEngineOutputImpl(getVisitStartTimeFromPredict(), globalRefreshState, BEConsiaApiLogs, beLogList, ignorePredictionsOnVisit, predictionsTrueSince,
      lastWifiOnConnectedLogged, lastWifiAvailableInAllowedDurationLogged, lastWifiOnPredictAvailNoVisitLogged, lastConnectedTime, takenBackControl, input.getCurrentSSID(),
      lastConnectedToInternet, wifiUserOverrideTriggerOff, wifiUserOverrideTriggerLastTimestamp, wifiServiceAlarmMode);
  }

  // next block from process block if not connected...
  private void nextBlock() throws EngineException {
    // Picks the branch from the Wi-Fi state in the input, not from anything changed during this
    // run.
    if (isEnabled()) {
      logger.d("Wi-Fi is on");

      wifiOnToOff();
    } else {
      logger.d("Wi-Fi is off");
      wifiOffToOn();
    }
  }

  // Block for Wifi Currently Off...
  private void wifiOffToOn() throws EngineException {
    // A5: predictions say Wi-Fi is available soon, so Wi-Fi is switched on at once with the A5
    // poll duration and no interval check. It is skipped while predictions are ignored for this
    // visit.
    if (!overRulePredictions && getWiFiAvailableInNextFromPredict(getLongProperty("WIFI_ON_PREDICT_AVAIL_DURATION"))) {
      logger.d("A5 true");
      // turn on and start polling
      startPolling(getWifiPollDuration(POLL_CHECK_ACTION_REF_A5));
      setWifiOnResult(POLL_CHECK_ACTION_REF_A5);
    } else {
      logger.d("A5 false");
      // The conditions are tried in this order: the place has Wi-Fi (A6, 15-minute interval), no
      // visit, a new place (A9), and otherwise A8.
      if (getLocationDetailsFromPredict() != null && getLocationDetailsFromPredict().isHasWifi()) {
        logger.d("A6 true, location has wifi");

        pollingCheck(POLL_CHECK_ACTION_REF_A6, WIFI_POLL_INTERVAL_15);

      } else if (getLocationDetailsFromPredict() != null && getLocationDetailsFromPredict().isNoVisit()) {

        logger.d("No Visit");
        // In a no-visit place Wi-Fi stays off, and the BE log is written only on the first such
        // run.
        if (!lastWifiOnPredictAvailNoVisitLogged) {
          setNoActionResult(true, "NO_VISIT");
          lastWifiOnPredictAvailNoVisitLogged = true;
        } else {
          setNoActionResult(false, "NO_VISIT");
        }

      } else if (getLocationDetailsFromPredict() != null && getLocationDetailsFromPredict().isNewPlace()) {
        logger.d("first visit to place");
        // A9: this applies only after staying in a new place past WIFI_ON_FIRST_VISIT_DURATION,
        // and it uses the default poll interval.
        if (getDurationInCurrentPlaceFromPredict() > getLongProperty("WIFI_ON_FIRST_VISIT_DURATION")) {
          logger.d("A9 true, in current place for first time for longer then allowed");
          pollingCheck(WifiEngineImpl.POLL_CHECK_ACTION_REF_A9);
        } else {
          logger.d("A9 false");
          setNoActionResult(false, "A9 FALSE");
        }
      } else {

        logger.d("A6 false, location has NO wifi");

        // A8: a known place without Wi-Fi, once the stay passes WIFI_ON_NOT_AVAIL_DURATION.
        if (getDurationInCurrentPlaceFromPredict() > getLongProperty("WIFI_ON_NOT_AVAIL_DURATION")) {
          logger.d("A8 true, in current place for longer then allowed");
          pollingCheck(WifiEngineImpl.POLL_CHECK_ACTION_REF_A8);
        } else {
          logger.d("A8 false");
          setNoActionResult(false, "A8 FALSE");
        }
      }
    }
  }

  // check polling logic and either start polling with the given actionRef or leave the state as is
  private void pollingCheck(String actionRef, long timeCheck) {
    // A poll belongs to this visit when pollingSinceDate is at or after the visit start, or at or
    // after 0 when the visit start is unknown. If no poll belongs to this visit, polling starts at
    // once. For example, with a visit start of 1,000,000 and pollingSinceDate 1,200,000, interval
    // 900,000 and now 2,000,000 give 2,100,000 < 2,000,000, which is false, so nothing is done. At
    // now 2,200,000 polling starts again.
    if (getPollTimeSince() >= ((getVisitStartTimeFromPredict() > 0) ? getVisitStartTimeFromPredict() : 0)) {
      if ((getPollTimeSince() + timeCheck) < getTimeNow()) {
        logger.d("polling interval has elapsed");
        startPolling(getWifiPollDuration(actionRef));
        setWifiOnResult(actionRef);
      } else {
        logger.d("polling interval has not elapsed");
        setNoActionResult(false, actionRef);
      }
    } else {
      logger.d("we have NOT polled yet during visit");
      startPolling(getWifiPollDuration(actionRef));
      setWifiOnResult(actionRef);
    }

  }

  // use default time check...
  private void pollingCheck(String actionRef) {
    // Uses WIFI_POLL_INTERVAL, or 60 minutes when the property cannot be read.
    pollingCheck(actionRef, getDefaultWifiPollInterval());
  }

  /**
   * Wi-Fi is on but not connected: either finish a running poll, or decide from predictions and
   * the time spent at the place whether to switch off.
   */
  private void wifiOnToOff() throws EngineException {
    // if WIFI on we need to know if we are in the process of polling or not
    if (isPolling()) { // if polling
      // isPolling() reads the entity, so a stopPolling done earlier in this run on a move counts
      // as not polling. The expiry test uses pollingUntilDate from the input.
      if (isPollingExceeded()) { // and polling time has run out
        // need to turn off Wi-Fi and stop polling
        stopPolling();
        logger.d("polling exceeded duration");
        setWifiOffResult("POLL");
      } else { // ..if polling is within duration
        // do nothing
        logger.d("still polling");
        setNoActionResult(false, "Still polling");
      }
    } else { // if NOT polling
      boolean a4TrueAndProceed = false;
      boolean a7TrueAndPerform = false;
      // A4: predictions say Wi-Fi should be available, so Wi-Fi is kept on, but only for
      // WIFI_PREDICTIONS_TRUE_NOT_AVAIL_DURATION. For example, true since 1000 with a duration of
      // 600 at now 1700 gives 1600 < 1700, so the visit is stored in ignorePredictionsOnVisit and
      // the next run sets overRulePredictions.
      if (!overRulePredictions && getWiFiAvailableInNextFromPredict(getLongProperty("WIFI_OFF_PREDICT_UNAVAIL_DURATION"))) {
        if (predictionsTrueSince == -1) {
          predictionsTrueSince = getTimeNow();
          a4TrueAndProceed = true;
        } else {
          if ((predictionsTrueSince + getLongProperty("WIFI_PREDICTIONS_TRUE_NOT_AVAIL_DURATION")) < getTimeNow()) {
            // predictions have been true for longer than permitted duration, ignore them for this visit
            ignorePredictionsOnVisit = getVisitStartTimeFromPredict();
            predictionsTrueSince = -1L; // reset
            logToBELog("BE", "WIFI", "IGNORE", "A4");
          } else {
            a4TrueAndProceed = true;
          }
        }
      } else {
        predictionsTrueSince = -1L; // predictions no longer true, reset
      }

      if (a4TrueAndProceed) {
        logger.d("A4 true, WiFi is Available in allowed duration");
        // Logs A4 to BE only on the first run of a stretch where it holds.
        if (!lastWifiAvailableInAllowedDurationLogged) {
          setNoActionResult(true, "A4");
          lastWifiAvailableInAllowedDurationLogged = true;
        } else {
          setNoActionResult(false, "A4");
        }

      } else {
        logger.d("NOT in new place");
        // A4 did not hold, so the once-only A4 log is re-armed.
        lastWifiAvailableInAllowedDurationLogged = false;
        // if the current location has wifi then check if we have connected to WIFI since the start of the visit
        if (getLocationDetailsFromPredict() != null && getLocationDetailsFromPredict().isHasWifi()) {
          // A11 at a place that has Wi-Fi: if there has been no connection since the visit
          // started, time is counted from the visit start, otherwise from the last connection. For
          // example, a visit start of 5000, a last connection at 3000, now 9000 and a property of
          // 3000 give 4000 > 3000, so Wi-Fi is switched off.
          if ((getVisitStartTimeFromPredict() > 0) && (lastConnectedTime < getVisitStartTimeFromPredict())) {

            if ((getVisitStartTimeFromPredict() > 0) && (getTimeNow() - getVisitStartTimeFromPredict()) > getLongProperty("WIFI_OFF_AVAIL_DURATION")) {
              logger.d("A11 true");
              setWifiOffResult("A11");
            } else {
              logger.d("A11 false");
              setNoActionResult(false, "A11 FALSE");
            }

          } else if ((getTimeNow() - lastConnectedTime) > getLongProperty("WIFI_OFF_AVAIL_DURATION")) {
            logger.d("A11 true");
            setWifiOffResult("A11");
          } else {
            logger.d("A11 false");
            setNoActionResult(false, "A11 FALSE");
          }
        } else {
          // not connected within WIFI_OFF_TIME_SINCE_CONNECTION_DELAY, so check the A7 conditions
          if ((getTimeNow() - lastConnectedTime) > getLongProperty("WIFI_OFF_TIME_SINCE_CONNECTION_DELAY")) {
            // The last connection is older than the delay, so the place-type checks below decide
            // whether to switch off.
            a7TrueAndPerform = true;
          } else {
            logger.d("Recently connected");
            setNoActionResult(false, "Recently connected");
          }

        }

        // Each place type has its own threshold for the stay: no visit gives A12
        // (WIFI_OFF_NO_VISIT_DURATION), a new place gives A10 (WIFI_OFF_FIRST_VISIT_DURATION), and
        // any other place gives A7 (WIFI_OFF_NOT_AVAIL_DURATION).
        if (a7TrueAndPerform) {

          logger.d("A4 false, WiFi is NOT Available in allowed duration");

          if (getLocationDetailsFromPredict() != null && getLocationDetailsFromPredict().isNoVisit()) {

            logger.d("No Visit");
            if (getDurationInCurrentPlaceFromPredict() > getLongProperty("WIFI_OFF_NO_VISIT_DURATION")) {
              logger.d("A12 true, in noVisit place for longer than allowed");
              setWifiOffResult("A12");
            } else {
              logger.d("A12 False");
              setNoActionResult(false, "A12 FALSE");
            }

          } else if (getLocationDetailsFromPredict() != null && getLocationDetailsFromPredict().isNewPlace()) {
            logger.d("in new place");
            if (getDurationInCurrentPlaceFromPredict() > getLongProperty("WIFI_OFF_FIRST_VISIT_DURATION")) {
              logger.d("A10 true, Duration In Current Place in allowed duration");
              setWifiOffResult("A10");
            } else {
              logger.d("A10 false");
              setNoActionResult(false, "A10 FALSE");
            }
          } else {
            // Because getDurationInCurrentPlaceFromPredict returns 0 when the visit start is
            // unknown, a non-negative threshold keeps Wi-Fi on in that case.
            if (getDurationInCurrentPlaceFromPredict() > getLongProperty("WIFI_OFF_NOT_AVAIL_DURATION")) {
              logger.d("A7 true");
              setWifiOffResult("A7");
            } else {
              logger.d("A7 false");
              setNoActionResult(false, "A7 FALSE");
            }
          }

        }

      }
    }
  }

  /**
   * Master switch read from properties; when false, run makes no Wi-Fi decision.
   */
  protected boolean wifiManagementEnabled() throws EngineException {
    return getBooleanProperty("WIFI_MGMT_ENABLED");
  }

  private boolean isEnabled() {
    return wifiEngineInput.isEnabled();
  }

  /**
   * Connected means the input's Wi-Fi state is COMPLETED; when WIFI_TEST_HTTP_CONNECTION_ENABLED
   * is set, the internet check must also pass.
   */
  private boolean isConnected() throws EngineException {
    boolean isWifiConnected = (wifiEngineInput.getWifiState() == WifiState.COMPLETED);
    if (Boolean.valueOf(getBooleanProperty("WIFI_TEST_HTTP_CONNECTION_ENABLED"))) {
      return isWifiConnected && isConnectedToInternet();
    } else {
      return isWifiConnected;
    }
  }

  private boolean isConnectedToInternet() throws EngineException {
    // Caches the internet result: the input is read again only when the last result was false or
    // the SSID has changed. A previous true on the same SSID returns true without a new read.
    if(!lastConnectedToInternet || hasNetworkChanged()){
      lastConnectedToInternet = wifiEngineInput.isConnectedToInternet();

      if(!lastConnectedToInternet){
        logToBELog("BE", "WIFI", "NO_INTERNET", "");
        // A failure is logged as NO_INTERNET and marks paywallCheckFail, which keeps polling on a
        // later move.
        paywallCheckFail = true;
      }
      logger.d("isConnectedToInternet ran and returned: %b", lastConnectedToInternet);
    }
    return lastConnectedToInternet;
  }

  @Override
  protected boolean userInControl() {
    return wifiEngineInput.getGlobalRefreshState().isUserControl();
  }

  /**
   * True when the current Wi-Fi state goes against the last action the engine recorded.
   */
  private boolean hasUserManuallyChangedState() {
    return (userOverrideOn() || userOverrideOff());
  }

  /**
   * The user switched Wi-Fi on: the engine's last action was DISABLE or DISABLE_PRESERVE, yet the
   * input now shows Wi-Fi enabled.
   */
  private boolean userOverrideOn() {
    boolean result = false;
    if (isInputGlobalRefreshStateUnknown()) { // check to ensure that input Global Refresh State is not Null and default property values exist
      logger.d("Test Override ON - false");
    } else {
      logger.d("DONE: Test Override ON");

      boolean isDisable = WifiEngineOutput.Action.DISABLE.name().equals(wifiEngineInput.getGlobalRefreshState().getLastRanAction());
      boolean isDisablePreserve = WifiEngineOutput.Action.DISABLE_PRESERVE.name().equals(wifiEngineInput.getGlobalRefreshState().getLastRanAction());

      boolean operationWasDoneByUserINTENTIONALLY =
        ((wifiEngineInput.isEnabled()) && ((isDisable) || (isDisablePreserve)));    // this already means a change has happened

      if (operationWasDoneByUserINTENTIONALLY) {
        result = true;
      }
    }
    return result;
  }

  /**
   * The opposite check: the last action was ENABLE or ENABLE_PRESERVE, yet Wi-Fi is now disabled.
   */
  private boolean userOverrideOff() {
    boolean result = false;
    if (isInputGlobalRefreshStateUnknown()) { // check to ensure that input Global Refresh State is not Null and default property values exist
      logger.d("Test Override OFF - false");
    } else {
      logger.d("DONE: Test Override OFF");
      boolean isEnable = WifiEngineOutput.Action.ENABLE.name().equals(wifiEngineInput.getGlobalRefreshState().getLastRanAction());
      boolean isEnablePreserve = WifiEngineOutput.Action.ENABLE_PRESERVE.name().equals(wifiEngineInput.getGlobalRefreshState().getLastRanAction());
      boolean operationWasDoneByUserINTENTIONALLY =
        ((!wifiEngineInput.isEnabled()) && ((isEnable) || (isEnablePreserve)));    // this already means a change has happened

      if (operationWasDoneByUserINTENTIONALLY) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Unknown means there is no entity, the last action is null or blank, or lastRanDate is -1. In
   * that case both override checks return false, so no change by hand is reported.
   */
  private boolean isInputGlobalRefreshStateUnknown() {
    boolean result = true;
    GlobalRefreshStateEntity globalRefreshState = wifiEngineInput.getGlobalRefreshState();
    if (globalRefreshState != null && globalRefreshState.getLastRanAction() != null && globalRefreshState.getLastRanAction().trim().length() != 0
      && globalRefreshState.getLastRanDate() != -1l) {
      logger.d("isInputGlobalRefreshStateUnknown() - false");
      result = false;
    } else {
      logger.d("isInputGlobalRefreshStateUnknown() - true");
      result = true;
    }
    return result;
  }

  /**
   * Any difference between the predicted visit start and the arrival time in the input counts as a
   * move, even without a new place.
   */
  protected boolean hasLocationChanged() throws EngineException {
    return (getVisitStartTimeFromPredict() != getSystemTimeInCurrentPlace());
  }

  /**
   * Compares the current SSID from the input with the last connected SSID; it decides whether
   * isConnectedToInternet reads the input again.
   */
  private boolean hasNetworkChanged() {
    return !(wifiEngineInput.getCurrentSSID().equals(lastConnectedSSID));
  }

  /**
   * For example, since 1000 with a minimum of 500 is exceeded only once now is above 1500.
   */
  private boolean isMinimumTimeLimitExceeded(long minDuration) {
    return (wifiEngineInput.getGlobalRefreshState().getUserControlSinceDate() + minDuration < getTimeNow());
  }

  /**
   * Supplies the base class with the user-control end time from the input state.
   */
  @Override
  protected long userControlUntilDate() {
    return wifiEngineInput.getGlobalRefreshState().getUserControlUntilDate();
  }

  protected boolean isUserControlUntilMove() {
    return wifiEngineInput.getGlobalRefreshState().isUserControlUntilMove();
  }

  /**
   * When true, the user's control also ends on a move (userControlUntilMove).
   */
  private boolean userOverrideIsLocal() throws EngineException {
    return getBooleanProperty("WIFI_USER_OVERRIDE_IS_LOCAL");
  }

  /**
   * Writes only to the output entity: the until date is now plus the override limit, for example
   * now 1000 and a limit of 3,600,000 give 3,601,000.
   */
  private void giveUserControl() throws EngineException {
    globalRefreshState.setUserControl(true);
    globalRefreshState.setUserControlSinceDate(getTimeNow());
    globalRefreshState.setUserControlUntilDate(getTimeNow() + getTimeLimit());
    globalRefreshState.setUserControlUntilMove(userOverrideIsLocal());
  }

  /**
   * Chooses the limit from the current override direction: the ON duration while userOverrideOn()
   * holds, otherwise the OFF duration.
   */
  private long getTimeLimit() throws EngineException {
    if (userOverrideOn()) {
      return getLongProperty("WIFI_USER_OVERRIDE_ON_DURATION");
    } else {
      return getLongProperty("WIFI_USER_OVERRIDE_OFF_DURATION");
    }
  }

  /**
   * Records a new polling window; for example, now 5000 with a duration of 120000 gives
   * pollingUntilDate 125000.
   */
  private void startPolling(long timeToPoll) {
    long now = getTimeNow();
    globalRefreshState.setPollingSinceDate(now);
    globalRefreshState.setPolling(true);
    globalRefreshState.setPollingUntilDate(now + timeToPoll);
  }

  /**
   * Clears only the flag; the since and until dates stay, and pollingCheck goes on measuring
   * intervals from them.
   */
  private void stopPolling() {
    globalRefreshState.setPolling(false);
  }

  private boolean isPolling() {
    return globalRefreshState.isPolling();
  }

  /**
   * Reads the until date from the input, so a window started earlier in this run is not what gets
   * tested here.
   */
  private boolean isPollingExceeded() {
    return ((wifiEngineInput.getGlobalRefreshState().getPollingUntilDate() < getTimeNow()));
  }

  /**
   * Start of the last polling window or switch-off as stored by the previous run; pollingCheck
   * compares it with the visit start and the interval.
   */
  private long getPollTimeSince() {
    return wifiEngineInput.getGlobalRefreshState().getPollingSinceDate();
  }

  protected long getSystemTimeInCurrentPlace() {
    return wifiEngineInput.getArriveCurrentPlaceTime();
  }

  /**
   * Time spent at the current visit, or 0 when the prediction gives no visit start.
   */
  private long getDurationInCurrentPlaceFromPredict() {
    if (getVisitStartTimeFromPredict() > 0) {
      return (getTimeNow() - getVisitStartTimeFromPredict());
    } else {
      return 0;
    }
  }

  /**
   * Supplies the grid id lazily for API logs, or 0 when there are no location details.
   */
  private Supplier<Long> gridSupplier = new Supplier<Long>() {
    @Override
    public Long get() {
      LocationDetails locationDetails = getLocationDetailsFromPredict();
      return locationDetails != null ? locationDetails.getGridId() : 0L;
    }
  };

  /**
   * Asks the prediction service whether Wi-Fi becomes available within minDuration and logs the
   * call. On a ConsiaException it logs the error and returns false, so A4 or A5 does not fire.
   */
  private boolean getWiFiAvailableInNextFromPredict(long minDuration) {

    boolean result;

    try {
      Boolean response = (Boolean) predictManager.wifiAvailableInNext(minDuration).response();
      addApiLog("wifiAvailableInNext", String.valueOf(minDuration), "", String.valueOf(response), true, gridSupplier);
      result = response;
    } catch (ConsiaException e) {
      logger.e("Error returned from Consia: " + e.getMessage(), e);
      addApiLog("wifiAvailableInNext", String.valueOf(minDuration), "", e.getMessage(), false, gridSupplier);
      result = false;
    }

    return result;
  }

  /**
   * Records a PRESERVE action that matches the current state. On the next run, userOverrideOn and
   * userOverrideOff compare against it: DISABLE_PRESERVE recorded while Wi-Fi was off, followed by
   * the user switching it on, makes userOverrideOn true.
   */
  private void setNoActionResult(boolean logToBE, String type, String event, String actionRef) {
    globalRefreshState.setLastRanDate(getTimeNow());
    globalRefreshState.setActionRef(actionRef);
    if (isEnabled()) {
      globalRefreshState.setLastRanAction(WifiEngineOutput.Action.ENABLE_PRESERVE.name());
      logger.d("Result Action is ENABLE_PRESERVE WiFi");
    } else {
      globalRefreshState.setLastRanAction(WifiEngineOutput.Action.DISABLE_PRESERVE.name());
      logger.d("Result Action is DISABLE_PRESERVE WiFi");
    }

    if (logToBE) {
      logToBELog(type, "WIFI", event, actionRef);
    }
  }

  /**
   * Chooses the BE event from the current state: LEAVE_ON when enabled, LEAVE_OFF otherwise.
   */
  private void setNoActionResult(boolean logToBE, String actionRef) {
    if (isEnabled()) {
      setNoActionResult(logToBE, "BE", "LEAVE_ON", actionRef);
    } else {
      setNoActionResult(logToBE, "BE", "LEAVE_OFF", actionRef);
    }

  }

  /**
   * Records ENABLE; if the next run finds Wi-Fi off, userOverrideOff reports a switch-off by hand.
   */
  private void setWifiOnResult(String actionRef) {
    globalRefreshState.setLastRanDate(getTimeNow());
    globalRefreshState.setLastRanAction(WifiEngineOutput.Action.ENABLE.name());
    globalRefreshState.setActionRef(actionRef);
    logToBELog("BE", "WIFI", "ON", actionRef);
    logger.d("Result Action is ENABLE WiFi");
  }

  /**
   * Records DISABLE and moves pollingSinceDate to now, so pollingCheck waits a full interval after
   * a switch-off. For example, off at 2,000,000 with an interval of 900,000 means polling resumes
   * only after 2,900,000.
   */
  private void setWifiOffResult(String actionRef) {
    globalRefreshState.setLastRanDate(getTimeNow());
    globalRefreshState.setLastRanAction(WifiEngineOutput.Action.DISABLE.name());
    globalRefreshState.setPollingSinceDate(getTimeNow());
    logToBELog("BE", "WIFI", "OFF", actionRef);
    logger.d("Result Action is DISABLE WiFi");
  }

  /**
   * Poll length by action reference: A5 uses WIFI_ON_PREDICT_AVAIL_POLL_DURATION, A6 a fixed 2
   * minutes, and any other reference WIFI_POLL_DURATION. A failed property read falls back to 5
   * minutes.
   */
  private long getWifiPollDuration(String actionRef) {
    long result;

    try {
      if (null == actionRef || actionRef.isEmpty()) {

        long defaultDuration = getLongProperty("WIFI_POLL_DURATION");
      }

      if (actionRef.startsWith(POLL_CHECK_ACTION_REF_A5)) {

        result = getLongProperty("WIFI_ON_PREDICT_AVAIL_POLL_DURATION");

      } else if (actionRef.startsWith(POLL_CHECK_ACTION_REF_A6)){

        result = WIFI_POLL_DURATION_02;

      } else{

        result = getLongProperty("WIFI_POLL_DURATION");
      }

    } catch (EngineException ee) {
      logger.e("Wifi Engine Error: " + ee.getMessage(), ee);
      result = WIFI_POLL_DURATION_05;
    }
    return result;
  }

  /**
   * Uses 60 minutes when props is null or reading the property throws.
   */
  private long getDefaultWifiPollInterval() {
    long result = WIFI_POLL_INTERVAL_60;
    if (props != null) {
      try {
        result = getLongProperty("WIFI_POLL_INTERVAL");
      } catch (Exception e) {

      }
    }

    return result;
  }

  /**
   * Uses 15 minutes when props is null or reading the property throws.
   */
  private long getWifiOverrideTriggerDuration() {
    long result = WIFI_POLL_INTERVAL_15;
    if (props != null) {
      try {
        result = getLongProperty("WIFI_USER_OVERRIDE_TIMEOUT_TRIGGER");
      } catch (Exception e) {

      }
    }

    return result;
  }

  private boolean isWifiUserOverrideTriggerOff() {
    return wifiUserOverrideTriggerOff;
  }


  /**
   * A switch-off is pending and the input still shows Wi-Fi off; if the user has switched it back
   * on, the userOverrideOn path handles that instead.
   */
  private boolean isWifiUserOverrideTriggeredOffAndStillOff() {
    return isWifiUserOverrideTriggerOff() && !wifiEngineInput.isEnabled();
  }

  /**
   * Starts the timeout from now; the flag and timestamp are returned in the output for the next
   * run.
   */
  private void userOverrideOffTriggered() {
    wifiUserOverrideTriggerOff = true;
    wifiUserOverrideTriggerLastTimestamp = getTimeNow();
  }

  /**
   * For example, a duration of 900,000 and a timestamp of 1,000,000 give 1,900,000, which is below
   * now 1,950,000, so the timeout has passed.
   */
  private boolean exceededUserOverrideTriggerTimeout() {
    return (wifiUserOverrideTriggerDuration + wifiUserOverrideTriggerLastTimestamp) < getTimeNow();
  }

  /**
   * -1 marks the trigger timestamp as unset.
   */
  private void resetWifiOverrideTriggerStats() {
    wifiUserOverrideTriggerOff = false;
    wifiUserOverrideTriggerLastTimestamp = -1L;
  }


}
