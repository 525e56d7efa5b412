/*
 * Stores the trigger time as CHARGE_DISCONNECT_TIME in the key-value store when the intent action
 * is ACTION_POWER_DISCONNECTED, and only logs for any other action.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;

public class CheckPowerConnectedService extends WakeLockIntentService {

    public CheckPowerConnectedService() {
        super("CheckPowerConnectedService");
    }

    @Override
    public void doWakefulWork(Intent intent, long triggerTime) {
        if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)){
            logger.d("CheckPowerConnectedService: Charger was disconnected.");
            BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
            try {
                logger.d("CheckPowerConnectedService: updating stat:%s", "CHARGE_DISCONNECT_TIME");
                // The value is stored as the decimal string of triggerTime, the same millisecond
                // value passed into doWakefulWork.
                db.getKeyValueDao().setValue("CHARGE_DISCONNECT_TIME", String.valueOf(triggerTime));
            } catch (Exception e) {
                logger.e("CheckPowerConnectedService: Error updating %s stat.", e , "CHARGE_DISCONNECT_TIME");
            } finally {
                // The release is done through the factory in finally, so it happens whether or not
                // the write succeeded.
                BatteryAppDatabaseFactory.getInstance().release();
            }
        }else{
            logger.d("CheckPowerConnectedService: Charger was not disconnected.");
        }

    }
}
