/*
 * Adds the device's current location from the Consia API, cached after the first successful fetch
 * in a public field, plus in-memory action log records. logToBELog, getVisitStartTimeFromPredict
 * and isNoVisit all read through that cache, so one successful call serves them all, while a
 * failed call is logged and tried again on the next read. Action logging follows the
 * LOG_BE_ACTIONS property, read once at construction.
 */
package com.solmero.consia.battery.engine;

import com.google.common.collect.Lists;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.LocationDetails;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;

import java.util.List;

public abstract class EngineWithLocation extends Engine {
    protected final List<BELogEntity> beLogList = Lists.newArrayList();
    /**
     * Null until a fetch succeeds; being public, outside code can set or clear it to control
     * refetching.
     */
    public LocationDetails locationDetailsPredictCache;
    private final boolean beActionLoggingEnabled;

    public EngineWithLocation(ConsiaAPI predictManagerClient, PropertyInterface props) {
        super(predictManagerClient, props);
        this.beActionLoggingEnabled = getActionLoggingEnabled(props);
    }

    /**
     * On failure the field stays null and null is returned, so each later call queries the API
     * again and adds another failed API log with grid reference 0.
     */
    public LocationDetails getLocationDetailsFromPredict() {
        if (locationDetailsPredictCache == null) {
            try {
                locationDetailsPredictCache = predictManager.getCurrentLocationDetails().response();
                addApiLog("CurrentLocationDetails", "N/A", "N/A", locationDetailsPredictCache.toString(), true, locationDetailsPredictCache.getGridId());
            } catch (ConsiaException consiaException) {
                logger.e("Error returned from Consia: " + consiaException.getMessage(), consiaException);
                addApiLog("CurrentLocationDetails", "N/A", "N/A", consiaException.getMessage(), false, 0);
            }

        }
        return locationDetailsPredictCache;
    }

    protected void logToBELog(String changedTo, String triggeredBy, String comments, String forcedRefresh) {
        if (beActionLoggingEnabled) {
            LocationDetails l = getLocationDetailsFromPredict();

            // With no location every flag is false and the grid id is 0. Visit length is now minus
            // the visit start, or 0 when the start is not positive; for example, start 1000 and
            // now 4000 gives 3000.
            BELogEntity beLog = new BELogEntity(getTimeNow(),
                    changedTo,
                    triggeredBy,
                    comments,
                    forcedRefresh,
                    l != null && l.isNewPlace(),
                    getVisitStartTimeFromPredict() > 0 ? (getTimeNow() - getVisitStartTimeFromPredict()) : 0L,
                    l != null && l.isHasWifi(),
                    "",
                    "GLOBAL",
                    0,
                    l != null && l.isNoVisit(),
                    getTimeZone(),
                    l != null ? l.getGridId() : 0);

            beLogList.add(beLog);
        }
    }

    protected long getVisitStartTimeFromPredict() {
        // The second getter call only happens after a non-null result, so it returns the cached
        // value without another API request.
        return (getLocationDetailsFromPredict() != null) ? getLocationDetailsFromPredict().getVisitStartTime() : 0;
    }

    protected boolean isNoVisit() {
        LocationDetails l = getLocationDetailsFromPredict();
        return (l != null) ? l.isNoVisit() : false;
    }

    /**
     * Reads from the props argument directly rather than through getBooleanProperty; a
     * PersistenceException leaves action logging off.
     */
    private boolean getActionLoggingEnabled(PropertyInterface props) {
        boolean actionLoggingEnabled = false;
        try {
            actionLoggingEnabled = props.getBooleanValue("LOG_BE_ACTIONS");
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        return actionLoggingEnabled;
    }
}
