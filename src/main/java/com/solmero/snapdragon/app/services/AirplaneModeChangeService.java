package com.solmero.snapdragon.app.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.utils.Scheduler;

/**
 * Handles an airplane mode change: BE services are cancelled when it turns on and scheduled again when it
 * turns off (started by AirplaneModeReceiver).
 */
public class AirplaneModeChangeService extends WakeLockIntentService {

  /** The extra of android.intent.action.AIRPLANE_MODE that holds the new state */
  public static final String AIRPLANE_MODE_CHANGE_STATE = "state";

  public AirplaneModeChangeService() {
    super("AirplaneModeChangeService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    boolean airplaneModeOn = intent.getBooleanExtra(AIRPLANE_MODE_CHANGE_STATE, false);
    logger.d("AirplaneModeChangeService: airplane mode on: " + airplaneModeOn);
    if (airplaneModeOn) {
      Scheduler.cancelServicesIfAirplaneModeEncountered(this);
    } else {
      new Scheduler((AlarmManager) getSystemService(Context.ALARM_SERVICE)).scheduleServices(this, "SCHEDULED",
          "Airplane Mode off", "BE");
    }
  }
}
