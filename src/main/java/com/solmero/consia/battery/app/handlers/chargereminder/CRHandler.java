package com.solmero.consia.battery.app.handlers.chargereminder;

/**
 * Charge reminder handling methods.
 */
public interface CRHandler {

    /**
     * Evaluate and determine if we need to display a reminder.
     *
     * @return result of the handling
     */
    public boolean handle();

    /**
     * If the conditions for the reminder is met, show the reminder
     * to the user.
     *
     * @return true for success, false otherwise
     */
    public boolean showRegularNotification();

    /**
     * Update the BLR (battery life remaining) stat, the estimated
     * battery time remaining before SOC goes to zero.
     *
     * @return true for success, false otherwise
     */
    public boolean updateBLRStat();
}
