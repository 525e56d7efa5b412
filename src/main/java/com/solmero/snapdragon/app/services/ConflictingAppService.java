package com.solmero.snapdragon.app.services;

import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.snapdragon.app.activities.ConflictingAppActivity;
import com.solmero.snapdragon.app.utils.Util;

/**
 * Warns, once after the EULA, of installed apps that conflict with this one (started by ConflictingAppReceiver).
 */
public class ConflictingAppService extends WakeLockIntentService {

  public ConflictingAppService() {
    super("ConflictingAppService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    if (!Util.getListOfConflictingApps(this).isEmpty()) {
      Intent warning = new Intent(this, ConflictingAppActivity.class);
      warning.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(warning);
    }
  }
}
