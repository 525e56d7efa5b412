/*
 * Turns data collection on or off on request and keeps the stored data in step with that switch.
 * The boolean EXTRA_ACTION extra gives the wanted state, and work happens only when it differs
 * from the master switch's current state, so a repeated request does nothing. Turning collection
 * off also posts CONSIA_DISABLED on the event bus, wipes the captured tables and resets the stats.
 */
package com.solmero.consia.client.services;

import android.content.Context;
import android.content.Intent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.data.collection.DataCollectionMasterSwitch;
import com.solmero.consia.client.utils.StaticUtil;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class ControlConsiaService extends RoboWakefulIntentService {
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	private static final Logger logger = LoggerFactory.getLogger();
	@Inject
	public EventBus eventBus;
    @Inject
    private DataCollectionMasterSwitch dataCollectionMasterSwitch;

	public ControlConsiaService() {
		super("ControlConsiaService");
	}

	@Override
	public void doWakefulWork(Intent intent, long endWakefulServiceId) {
        try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
            // A missing extra reads as false, which is a request to turn collection off.
            boolean actionOn = intent.getExtras().getBoolean(EXTRA_ACTION, false);

            Context context = getApplicationContext();
            if (actionOn && !dataCollectionMasterSwitch.isDataCollectionEnabled()) {
                // Stats are reset before the switch turns on, so collection starts from fresh
                // counters.
                resetDefaults(db);
                dataCollectionMasterSwitch.turnOn(context);
            } else if(!actionOn && dataCollectionMasterSwitch.isDataCollectionEnabled()) {
                dataCollectionMasterSwitch.turnOff(context);
                // Subscribers get the event after the switch is off but before the tables are
                // cleared.
                eventBus.post(AppEnums.ContextChange.CONSIA_DISABLED);
                deleteData(db);
                resetDefaults(db);
            }
        } catch (Exception e) {
            logger.e("ControlConsiaService: Error: " + e.getMessage(), e);
        } finally {
            // Released through the factory, matching the getDb call at the top of the try.
            ConsiaDatabaseFactory.getInstance().release();
        }
	}

	/**
	 * delete all captured data
	 */
	private void deleteData(ConsiaDatabase db) {
		// One try covers every table, so a failure skips the deletes after it; the error is only
		// logged.
		try {
			db.getRawEventDao().delete();
			db.getRawEventDataDao().delete();
			db.getEventDao().delete();
			db.getPlaceDao().delete();
			db.getGridDao().delete();
			db.getGridTransitionsDao().delete();
			db.getGridHistoryDao().delete();
		} catch (Exception e) {
			logger.e("ControlConsiaService: Error in deleteData: " + e.getMessage(), e);
		}
	}

	private void resetDefaults(ConsiaDatabase db) {
		try {
			StaticUtil.resetStats(db.getKeyValueDao());
		} catch (Exception e) {
			logger.e("ControlConsiaService: Error in resetDefaults: " + e.getMessage(), e);
		}
	}

}
