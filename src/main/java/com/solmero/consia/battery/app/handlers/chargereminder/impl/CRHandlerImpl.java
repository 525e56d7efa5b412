/*
 * Decides whether to schedule or show charge reminders and keeps a BLR value current. handle and
 * showRegularNotification each build a fresh CRConditionFacadeImpl for timeNow, run the regular
 * state machine and act on the last state returned. handle moves on to the extra state machine
 * when the regular one ends. updateBLRStat works separately: once the refresh interval has passed,
 * it fetches a time from the Consia API, stores it and broadcasts it to permission-holding
 * receivers.
 */
package com.solmero.consia.battery.app.handlers.chargereminder.impl;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.chargereminder.CRConditionFacade;
import com.solmero.consia.battery.app.handlers.chargereminder.CRDebug;
import com.solmero.consia.battery.app.handlers.chargereminder.CRExtraStateMachine;
import com.solmero.consia.battery.app.handlers.chargereminder.CRHandler;
import com.solmero.consia.battery.app.handlers.chargereminder.CRRegularStateMachine;
import com.solmero.consia.battery.app.handlers.chargereminder.CRUtils;
import com.solmero.consia.battery.app.utils.ConsiaAPIUtil;
import com.solmero.consia.battery.app.utils.Scheduler;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.ConsiaResponse;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.List;

public class CRHandlerImpl implements CRHandler {
    private static final Logger logger =  LoggerFactory.getLogger();

    private final Context context;
    /**
     * One instant shared by every decision in this handler and passed on to each condition facade
     * it creates.
     */
    private final long timeNow;
    private final Scheduler scheduler;



    public CRHandlerImpl(Context context, long time) {
        this.context = context;
        this.timeNow = time;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        scheduler = new Scheduler(alarmManager);
    }


    //CR HANDLER
    @Override
    public boolean handle() {
        // A new facade per call, so its cached values reflect the database and battery state at
        // this call.
        CRConditionFacade conditionFacadeImpl = new CRConditionFacadeImpl(context, timeNow);


        List<CRRegularStateMachine.CRRegularState> crRegularState = getCRRegularState(conditionFacadeImpl);
        logger.d("CRHandler.handle - CRRegularStateMachine returned states:%s", crRegularState);
        CRDebug.logRCR(timeNow, crRegularState, "handle");
        // At least two states are needed before acting, and only the last one decides the outcome;
        // a null or shorter list returns false.
        if(crRegularState != null && crRegularState.size() > 1){
            CRRegularStateMachine.CRRegularState state = crRegularState.get(crRegularState.size()-1);//get last state

            if(CRRegularStateMachine.CRRegularState.REGULAR_CR_SCHEDULE == state){
                // Returns true once the alarm is set; no notification is shown here.
                scheduler.scheduleCRRegularNotification(context, timeNow);//schedule regular CR notification
                return true;
            }
            else if(CRRegularStateMachine.CRRegularState.REGULAR_END == state){//non charge cycle, process extra

                List<CRExtraStateMachine.CRExtraState> crExtraState = getCRExtraState(conditionFacadeImpl);
                logger.d("CRHandler.handle - CRExtraStateMachine returned states:%s", crExtraState);
                CRDebug.logECR(timeNow, crExtraState);

                if(crExtraState != null && crExtraState.size()>1){
                    CRExtraStateMachine.CRExtraState eCRstate = crExtraState.get(crExtraState.size()-1);//get last state
                    if(CRExtraStateMachine.CRExtraState.EXTRA_CR_SEND == eCRstate){
                        // Extra stats are updated whether or not sending succeeded, and the send
                        // result is what handle returns.
                        boolean crSent= CRUtils.sendCRNotification(context, 4451);
                        CRUtils.updateExtraStats(timeNow);
                        return crSent;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean showRegularNotification() {
        CRConditionFacade conditionFacadeImpl = new CRConditionFacadeImpl(context, timeNow);
        List<CRRegularStateMachine.CRRegularState> crRegularState = getCRRegularState(conditionFacadeImpl);
        logger.d("CRHandler.showRegularNotification - CRRegularStateMachine returned states:%s", crRegularState);
        CRDebug.logRCR(timeNow, crRegularState, "showRegularNotification");
        boolean crSent = false;
        if(crRegularState != null && crRegularState.size() > 1) {

            CRRegularStateMachine.CRRegularState state = crRegularState.get(crRegularState.size() - 1);//get last state

            // Only the pending state sends; any other last state leaves crSent false.
            if(CRRegularStateMachine.CRRegularState.REGULAR_CR_PENDING == state){
                crSent = CRUtils.sendCRNotification(context, 4450);
                logger.d("CRHandler.showRegularNotification - crSent:%b", crSent);
            }
        }
        // Runs on every path, recording timeNow on success and -1 otherwise, even when the state
        // machine returned null.
        CRUtils.updateRegularStats(crSent ? timeNow : -1);
        return crSent;
    }


    protected List<CRRegularStateMachine.CRRegularState> getCRRegularState(CRConditionFacade cf){
        return CRRegularStateMachine.execute(cf);
    }

    protected List<CRExtraStateMachine.CRExtraState> getCRExtraState(CRConditionFacade cf){
        return CRExtraStateMachine.execute(cf);
    }

    //BLR HANDLER
    @Override
    public boolean updateBLRStat(){
        boolean refreshed = false;
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        ConsiaAPI consiaAPI = null;
        try {

            long lastRefresh = db.getKeyValueDao().getLongValue("BLR_LAST_UPDATE_TIME");
            long refreshInterval = db.getPropertyDao().getLongValue("BLR_UPDATE_INTERVAL");

            // Strictly greater: e.g. last update 1000, interval 500, timeNow 1600 gives 600 > 500,
            // so a refresh runs; at timeNow 1500 nothing happens.
            if((timeNow - lastRefresh) > refreshInterval){
                logger.d("CRHandler.updateBLRStat: refreshing through Consia API");
                consiaAPI = getConsiaAPI(context);
                int warningLevel = db.getPropertyDao().getIntValue("BLR_WARNING_LEVEL");
                ConsiaResponse<Long> cr = timeUntilBatteryAtPercent(consiaAPI, warningLevel);

                if (cr.code() == ConsiaResponse.ConsiaResponseCode.SUCCESS) {
                    long timeUntilPercent = cr.response();
                    // Values below -1 are also logged through CRDebug before being stored like any
                    // other value.
                    if (timeUntilPercent < -1) {
                        CRDebug.logBLR(db, context, timeNow, String.valueOf(timeUntilPercent));}
                    logger.d("CRHandler.updateBLRStat: retrieved BLR from Consia API, value:%1$d", timeUntilPercent);
                    db.getKeyValueDao().setValue("BLR_TIME", String.valueOf(timeUntilPercent));
                    // Receivers are notified only on success; a failed call stores -1 without
                    // broadcasting.
                    broadcastBLR(timeUntilPercent);
                    refreshed = true;
                } else {
                    CRDebug.logBLR(db, context, timeNow, cr.code().name());
                    db.getKeyValueDao().setValue("BLR_TIME", String.valueOf(-1));
                }
                // Written after success and failure alike, so a failed call also waits a full
                // interval before the next attempt; an exception before this line keeps the old
                // time, so the next call retries.
                db.getKeyValueDao().setValue("BLR_LAST_UPDATE_TIME", ""+timeNow);

            }else{
                logger.d("CRHandler.updateBLRStat: not time to update BLR stat");
            }
        }catch(Exception e){
            logger.e("CRHandler.updateBLRStat: error updating BLR stat.", e);
        }finally {
            ConsiaAPIUtil.close(consiaAPI);
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return refreshed;
    }


    protected ConsiaAPI getConsiaAPI(Context context) throws ConsiaException {
        return ConsiaAPIUtil.getConsiaAPI(context);
    }

    protected ConsiaResponse<Long> timeUntilBatteryAtPercent(ConsiaAPI consiaAPI, int batPercent) throws ConsiaException {
        return consiaAPI.timeUntilBatteryAtPercent(batPercent);
    }

    public void broadcastBLR(long blr) {

        Intent intent = new Intent("com.solmero.snapdragon.app.BLR_UPDATE");
        intent.putExtra("BLR_TIME", blr);
        intent.putExtra("BLR_LAST_UPDATE_TIME", timeNow);

        // The permission argument limits delivery to receivers holding that permission; the extras
        // carry the value and this handler's timeNow as the update time.
        context.sendBroadcast(intent, "com.solmero.snapdragon.app.BATTERYGURU");
    }
}
