package com.solmero.consia.battery.app.handlers.chargereminder;

/**
 * Facade to the external state used by the charge reminder.  All of the external
 * state is delegated to this interface, so that the state machines only deal with
 * the transitions.
 */
public interface CRConditionFacade {

    /**
     * For the regular reminder, we want to make sure that user is discharging
     * before we send notification to charge.
     *
     * @return true if user is charging, false otherwise
     */
    boolean isChargingCurrently();

    /**
     * If device is in LPM, then don't send notification.
     *
     * @return true or false.
     */
    boolean isLPMActive();

    /**
     * If a regular charge reminder has been sent recently, then don't
     * continue to send more reminders.
     *
     * @param notificationPeriodKey CR notification period key
     *
     * @return true if the last sent regular CR period has passed, false otherwise
     */
    boolean isPastLastSentRegularCRPeriod(String notificationPeriodKey);

    /**
     * Check that regular charge reminder is enabled
     *
     * @return true or false
     */
    boolean isRegularCREnabled();

    /**
     * Check that extra charge reminder is enabled
     *
     * @return true or false
     */
    boolean isExtraCREnabled();

    /**
     * Determine if a user has charged his device recently, based on the given duration.
     *
     * @param chargeDurationKey allowed charge duration key
     *
     * @return true if charged recently, false otherwise
     */
    boolean isChargedRecently(String chargeDurationKey);

    /**
     * Check to see if an extra charge reminder has already been given to the user since
     * the current disconnect.
     *
     * @return true or false
     */
    boolean hasExtraCRFiredSinceChargeDisconnect();

    /**
     * Check that CR period has finished.
     *
     * @return true if regular CR period has finished, false otherwise
     */
    boolean hasLastRegularCRPeriodFinished();

    /**
     * Check to see if charge level is below threshold.
     *
     * @param chargeLevelThresholdKey charge level threshold key
     *
     * @return true if charge level is below threshold, false otherwise
     */
    boolean isChargeLevelBelowThreshold(String chargeLevelThresholdKey);

    /**
     * Check that a notification has been queued (and is supposed to fire),
     * so that we don't send additional notifications.
     *
     * @return true or false
     */
    boolean isRegularCRPending();

    /**
     * Check that prediction is almost scheduled to charge for a
     * regular CR.
     *
     * @return true or false
     */
    boolean isPredictRegularCRRecentStart();

    /**
     * Predict if a regular CR is due.
     *
     * @return true or false
     */
    boolean predictRegularCRDue();

    /**
     * Predict if an extra CR is due.
     *
     * @return true or false
     */
    boolean predictExtraCRDue();
}
