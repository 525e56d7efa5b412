package com.solmero.consia.client.services;

import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.data.handler.battery.BatteryStateChangeHandler;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class CaptureBatteryStateService extends RoboWakefulIntentService {
  private static final Logger logger = LoggerFactory.getLogger();

  public static final String EXTRA_ACTION_POWER = "EXTRA_ACTION_POWER";


  @Inject private BatteryStateChangeHandler batteryStateChangeHandler;
  @Inject private DeviceStatus deviceStatus;


  public CaptureBatteryStateService() {
    super("CaptureBatteryStateService");
  }


  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      if (db.getPropertyDao().getBooleanValue("APP_ON")) {
        Bundle bundle = intent.getExtras();
        String action = bundle.getString(EXTRA_ACTION_POWER);

        batteryStateChangeHandler.handle(new Intent(action), deviceStatus, db);
      }
    } catch (Exception e) {
      logger.e("CaptureBatteryStateService: Error: " + e.getMessage(), e);
    } finally {
      if (db != null) {
        db.release();
      }
    }
  }
}
