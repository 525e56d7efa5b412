/*
 * Answers yes/no charge-reminder questions for one evaluation at a fixed instant. It reads battery
 * state from Android, settings and stored values from the app database, and predictions from the
 * Consia API. A caller builds one instance per run and queries it. Each query opens the database,
 * releases it in a finally block, and returns false if anything throws. The debug flag, battery
 * status, stored times and look-back duration are cached after their first read.
 * predictRegularCRDue must run before isPredictRegularCRRecentStart on the same instance, because
 * it sets the start time the latter checks.
 */
package com.solmero.consia.battery.app.handlers.chargereminder.impl;

import android.content.Context;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.chargereminder.CRConditionFacade;
import com.solmero.consia.battery.app.handlers.chargereminder.CRDebug;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.client.queryapi.BatteryChargeResult;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.ConsiaResponse;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;

public class CRConditionFacadeImpl implements CRConditionFacade {

    protected static final Logger logger =  LoggerFactory.getLogger();

    private final Context context;
    /**
     * The reference instant for every time comparison in this instance; it is fixed at
     * construction, so all checks in one run compare against the same moment.
     */
    private final long timeNow;

    /**
     * The long caches here are loaded lazily and use 0 to mean not yet read, so a stored value of
     * 0 is read again on every call rather than cached.
     */
    private long lastChargeDisconnectTime;
    private AndroidSystemUtils.BatteryStatus batteryStatus;
    private long lastRegularCRNotificationTime;
    /**
     * Boxed so that null can mark the debug flag as not yet read; isInDebugMode fills it once.
     */
    private Boolean inDebugMode;
    /**
     * Set only by predictRegularCRDue when a successful prediction says a charge is due; it stays
     * 0 otherwise, which isPredictRegularCRRecentStart treats as no prediction.
     */
    private long predictRegularCRStartTime;
    private long predictRegularDurationBack;

    public CRConditionFacadeImpl(Context context, long timeNow) {
        this.context = context;
        this.timeNow = timeNow;
    }



    @Override
    public boolean isChargingCurrently(){
        boolean isCharging = false;
        // In debug mode the real charger state is ignored and the device is reported as not
        // charging, so the debug-driven predictions decide the outcome.
        if(!isInDebugMode()) {
            isCharging = getBatteryStatus().isCharging;
        }
        return isCharging;
    }


    @Override
    public boolean isLPMActive() {
        boolean isActive = false;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            String lpm = db.getKeyValueDao().getStringValue("LPM_STATE");
            // The constant is the receiver of equals, so a null stored value yields false instead
            // of throwing.
            isActive = "LPM_STATE_ACTIVE".equals(lpm);
        }catch(Exception e){
            logger.e("CRConditionFacade.isLPMActive.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
        return isActive;
    }

    @Override
    public boolean isChargedRecently(String durationPropertyName) {
        boolean isRecentlyCharged = false;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            long duration = db.getPropertyDao().getLongValue(durationPropertyName);
            long lastChargeTime = getLastChargeDisconnectTime();
            // Recent means the last disconnect lies inside the window ending now; e.g. timeNow
            // 100000, duration 3600, disconnect 98000 gives 96400 < 98000, so true, while a
            // disconnect exactly at the window start is not recent.
            isRecentlyCharged = (timeNow - duration) < lastChargeTime;
        }catch(Exception e){
            logger.e("CRConditionFacade.isChargedRecently prop:%s", e, durationPropertyName);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return isRecentlyCharged;
    }

    @Override
    public boolean isRegularCREnabled() {
        boolean isEnabled = false;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            isEnabled = db.getPropertyDao().getBooleanValue("CR_REGULAR_ENABLED");
        }catch(Exception e){
            logger.e("CRConditionFacade.isRegularCREnabled.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return isEnabled;
    }

    @Override
    public boolean hasLastRegularCRPeriodFinished() {
        boolean hasFinished = false;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            long lastPeriodEndTime = db.getKeyValueDao().getLongValue("CR_REGULAR_CHARGE_END_TIME");
            // Strictly after the stored end time; at exactly the end time the period still counts
            // as running.
            hasFinished = timeNow > lastPeriodEndTime;
        }catch(Exception e){
            logger.e("CRConditionFacade.hasLastRegularCRPeriodFinished.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return hasFinished;
    }

    @Override
    public boolean isPastLastSentRegularCRPeriod(String durationPropertyName) {
        boolean isPast = false;
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            //check duration since last notification
            long lastNotificationTime = getLastRegularCRNotificationTime();
            //get time duration for condition and add to notificationTime
            long duration = db.getPropertyDao().getLongValue(durationPropertyName);
            // e.g. last notification 1000, duration 500, timeNow 2000 gives 1500 < 2000, so true;
            // at timeNow 1500 it is still false.
            isPast = (lastNotificationTime + duration) < timeNow;
        }catch(Exception e){
            logger.e("CRConditionFacade.isPastLastSentRegularCRPeriod:prop" + durationPropertyName, e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
        return isPast;
    }

    @Override
    public boolean isChargeLevelBelowThreshold(String propertyName) {
        boolean isBelowThreshold = false;
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            long threshold = db.getPropertyDao().getLongValue(propertyName);
            long batteryLevel = getBatteryStatus().getChargeLevel();
            // Inclusive comparison: a level equal to the threshold, e.g. 20 and 20, counts as
            // below.
            isBelowThreshold = batteryLevel <= threshold;
        }catch(Exception e){
            logger.e("CRConditionFacade.isChargeLevelBelowThreshold.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
        return isBelowThreshold;
    }

    @Override
    public boolean isRegularCRPending() {
        boolean isCRPending = false;
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            // Reads the flag that isPredictRegularCRRecentStart writes when a predicted charge
            // start falls inside the look-back window.
            isCRPending = db.getKeyValueDao().getBooleanValue("CR_REGULAR_CHARGE_DUE");
        }catch(Exception e){
            logger.e("CRConditionFacade.isRegularCRScheduled.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return isCRPending;
    }

    @Override
    public boolean predictRegularCRDue() {
        boolean crDue = false;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        ConsiaAPI consiaAPI = null;
        try{
            // Starts as SUCCESS so the debug branch, which makes no API call, passes the success
            // check below; the -1 durations only appear in that branch's debug log line.
            ConsiaResponse.ConsiaResponseCode code = ConsiaResponse.ConsiaResponseCode.SUCCESS;
            long duration = -1L;
            long durationBack = -1L;
            long chargeStartTime;
            long chargeEndTime;
            if(isInDebugMode()){
                crDue = db.getPropertyDao().getBooleanValue("CR_DEBUG_RCR_DUE");
                // Debug start and end are stored as offsets added to timeNow, not as absolute
                // times.
                chargeStartTime = timeNow + db.getPropertyDao().getLongValue("CR_DEBUG_RCR_CHARGE_START");
                chargeEndTime = timeNow + db.getPropertyDao().getLongValue("CR_DEBUG_RCR_CHARGE_END");
            }else {
                consiaAPI = getConsiaAPI(context);
                duration = db.getPropertyDao().getLongValue("CR_REGULAR_PREDICT_DURATION");
                // The cached look-back value, so isPredictRegularCRRecentStart later compares
                // against the same duration.
                durationBack = getPredictRegularDurationBack();
                ConsiaResponse<BatteryChargeResult> cr = this.significantCharge(consiaAPI, timeNow, duration, durationBack);

                code = cr.code();
                // The due flag is read from the response before the code is checked; only the
                // persisting step below depends on SUCCESS.
                crDue = cr.response().willCharge();
                chargeStartTime = cr.response().getChargeStart();
                chargeEndTime = cr.response().getChargeEnd();
            }

            CRDebug.logRCRPredict(timeNow, duration, durationBack, crDue, chargeStartTime, chargeEndTime);

            // Only a successful due prediction stores the charge window and records the start
            // time; the stored end time is what hasLastRegularCRPeriodFinished later compares
            // against.
            if(code == ConsiaResponse.ConsiaResponseCode.SUCCESS && crDue) {
                Collection<KeyValueEntity> entities = new ArrayList<>();
                entities.add(new KeyValueEntity("CR_REGULAR_CHARGE_START_TIME", chargeStartTime));
                entities.add(new KeyValueEntity("CR_REGULAR_CHARGE_END_TIME", chargeEndTime));
                db.getKeyValueDao().batchUpdate(entities);
                predictRegularCRStartTime = chargeStartTime;
            }
        }catch(Exception e){
            logger.e("CRConditionFacade.predictRegularCRDue.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
            // The API handle stays null in debug mode, so null is what is passed to close on that
            // path.
            ConsiaAPIUtil.close(consiaAPI);
        }

        return crDue;
    }

    @Override
    public boolean isPredictRegularCRRecentStart(){
        boolean crRecentStart = false;
        //check if start time was set and lies within the look-back duration
        if(predictRegularCRStartTime > 0) {
            long predictDurationBack = getPredictRegularDurationBack();
            // e.g. timeNow 10000, look-back 3000, start 8000 gives 8000 > 7000, so the start
            // counts as recent.
            crRecentStart = (predictRegularCRStartTime > (timeNow-predictDurationBack));

            if(crRecentStart) {
                BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
                try{
                    // Only a true result is written; a false result leaves any earlier stored due
                    // flag unchanged.
                    db.getKeyValueDao().setValue("CR_REGULAR_CHARGE_DUE", String.valueOf(crRecentStart));
                }catch(Exception e){
                    logger.e("CRConditionFacade.isPredictRegularCRRecentStart.", e);
                }finally {
                    BatteryAppDatabaseFactory.getInstance().release();
                }
            }
        }else{
            logger.e("CRConditionFacade.isPredictRegularCRRecentStart error, predictRegularCRStartTime:%s", predictRegularCRStartTime);
        }
        return crRecentStart;
    }


    @Override
    public boolean isExtraCREnabled() {
        boolean isEnabled = false;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            isEnabled = db.getPropertyDao().getBooleanValue("CR_EXTRA_ENABLED");
        }catch(Exception e){
            logger.e("CRConditionFacade.isExtraCREnabled.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return isEnabled;
    }

    @Override
    public boolean hasExtraCRFiredSinceChargeDisconnect() {
        boolean hasFired = false;

        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try{
            long chargeDisconnectTime = getLastChargeDisconnectTime();
            long crNotificationTime = db.getKeyValueDao().getLongValue("CR_EXTRA_NOTIFICATION_TIME");
            // Strictly later than the last disconnect; a notification at the exact disconnect time
            // does not count.
            hasFired = crNotificationTime > chargeDisconnectTime;
        }catch(Exception e){
            logger.e("CRConditionFacade.hasExtraCRFiredSinceChargeDisconnect.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return hasFired;
    }

    @Override
    public boolean predictExtraCRDue() {
        boolean crDue = false;
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        ConsiaAPI consiaAPI = null;
        try{
            if(isInDebugMode()){
                crDue = db.getPropertyDao().getBooleanValue("CR_DEBUG_ECR_DUE");
            }else {
                consiaAPI = getConsiaAPI(context);
                long duration = db.getPropertyDao().getLongValue("CR_EXTRA_PREDICT_DURATION");
                ConsiaResponse<Boolean> cr = this.batteryLifeWarning(consiaAPI, duration);
                // A non-SUCCESS code leaves the result false.
                if(cr.code() == ConsiaResponse.ConsiaResponseCode.SUCCESS){
                    crDue = cr.response();
                }
            }
        }catch(Exception e){
            logger.e("CRConditionFacade.predictExtraCRDue.", e);
        }finally {
            BatteryAppDatabaseFactory.getInstance().release();
            ConsiaAPIUtil.close(consiaAPI);
        }

        return crDue;
    }


    ///HELPER METHODS class to get facts
    protected ConsiaAPI getConsiaAPI(Context context) throws ConsiaException {
        return ConsiaAPIUtil.getConsiaAPI(context);
    }

    /**
     * Passes its arguments straight through to the API in the same order; predictRegularCRDue
     * supplies timeNow, the predict duration and the look-back duration.
     */
    protected ConsiaResponse<BatteryChargeResult> significantCharge(ConsiaAPI consiaAPI, long startTime, long endTime, long time) throws ConsiaException {
        return consiaAPI.significantCharge(startTime, endTime, time);
    }

    /**
     * Thin pass-through that a subclass can override to replace the API call.
     */
    protected ConsiaResponse<Boolean> batteryLifeWarning(ConsiaAPI consiaAPI, long duration) throws ConsiaException {
        return consiaAPI.batteryLifeWarning(duration);
    }

    protected AndroidSystemUtils.BatteryStatus getBatteryStatus(){
        // Read once from Android and reused, so charging state and charge level come from the same
        // snapshot within this instance.
        if (batteryStatus == null)
            batteryStatus = AndroidSystemUtils.getBatteryStatus(context);

        return batteryStatus;
    }

    private boolean isInDebugMode(){
        // Read at most once per instance; on any error the flag falls back to false, so non-debug
        // behaviour is used.
        if(inDebugMode == null){
            try{
                BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
                inDebugMode = db.getPropertyDao().getBooleanValue("CR_DEBUG_MODE_ENABLED");
            }catch(Exception e){
                logger.e("CRConditionFacade.isInDebugMode error", e);
                inDebugMode = false;
            }finally {
                BatteryAppDatabaseFactory.getInstance().release();
            }
        }
        return inDebugMode;
    }

    private long getLastChargeDisconnectTime(){
        // 0 doubles as the not-loaded marker, so a failed or zero read is retried on the next
        // call.
        if(lastChargeDisconnectTime == 0){
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            try{
                lastChargeDisconnectTime = db.getKeyValueDao().getLongValue("CHARGE_DISCONNECT_TIME");
            }catch(Exception e){
                logger.e("CRConditionFacade.getLastChargeDisconnectTime.", e);
            }finally {
                BatteryAppDatabaseFactory.getInstance().release();
            }
        }
        return lastChargeDisconnectTime;
    }


    private long getLastRegularCRNotificationTime(){
        if(lastRegularCRNotificationTime == 0){
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            try{
                lastRegularCRNotificationTime = db.getKeyValueDao().getLongValue("CR_REGULAR_NOTIFICATION_TIME");
            }catch(Exception e){
                logger.e("CRConditionFacade.getLastRegularCRNotificationTime.", e);
            }finally {
                BatteryAppDatabaseFactory.getInstance().release();
            }
        }
        return lastRegularCRNotificationTime;
    }

    private long getPredictRegularDurationBack(){
        // Shared by predictRegularCRDue and isPredictRegularCRRecentStart so both use the same
        // look-back value.
        if(predictRegularDurationBack == 0){
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            try{
                predictRegularDurationBack = db.getPropertyDao().getLongValue("CR_REGULAR_PREDICT_DURATION_BACK");
            }catch(Exception e){
                logger.e("CRConditionFacade.getPredictRegularDurationBack.", e);
            }finally {
                BatteryAppDatabaseFactory.getInstance().release();
            }
        }
        return predictRegularDurationBack;
    }

}
