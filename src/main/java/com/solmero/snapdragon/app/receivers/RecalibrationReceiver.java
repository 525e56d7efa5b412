package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.recalibration.RecalibrateStatus;
import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.RecalibrationStateService;

/**
 * Receives the re-calibration status on:
 * a) SUCCESS or b) Re-calibration attempt fails or times-out (FAILED)
 */
public class RecalibrationReceiver extends BroadcastReceiver {
  private final static Logger logger = LoggerFactory.getLogger();

  public interface RecalibrationStateObserver {
    public void intentReceived(String action);
  }

  /**
   * This field is static and shared by every receiver instance. Setting it replaces the previous
   * observer; setting null stops notifications.
   */
  public static RecalibrationStateObserver observer = null;

  /**
   * Receives broadcast on completion of recalibration (success, fail) with additional extra parameters. Starts {@link
   * RecalibrationStateService} to handle it.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    logger.d("RecalibrationReceiver: Received broadcast to start RecalibrationStateService.");

    // A null intent is ignored: no service is started and the observer is not told.
    if (intent != null) {
      final String action = intent.getAction();
      final Bundle workIntentBundle = new Bundle();
      workIntentBundle.putString("EXTRA_RECALIBRATION_ACTION", action);

      final Bundle extras = intent.getExtras();
      // Without extras, the bundle carries only the action and no status key.
      if (extras != null && !extras.isEmpty()) {
        // Copy the received extras to the bundle passed to the wakeful service
        int status = extras.getInt("RECALIBRATION_STATUS", RecalibrateStatus.STOPPED_TIMEOUT.ordinal());
        workIntentBundle.putInt("EXTRA_RECALIBRATION_STATUS", status);

        // Savings are forwarded only on SUCCESS, and default to 0 when absent.
        if (status == RecalibrateStatus.SUCCESS.ordinal()) {
          workIntentBundle.putInt("EXTRA_RECALIBRATION_BATTERY_SAVINGS", extras.getInt(
              "BATTERY_SAVINGS", 0));
        }

        workIntentBundle.putBoolean("EXTRA_RECALIBRATION_EXPLICIT_CANCEL",
            extras.getBoolean("RECALIBRATION_EXPLICIT_CANCEL", false));
      }
      intent.putExtras(workIntentBundle);

      /** The wake service named "RecalibrationStateService" will be started with the parameters received via the intent */
      WakeLockManager.startWakeLockService(context, RecalibrationStateService.class, workIntentBundle);

      // Notify the listener, if one is set.
      if (observer != null) {
        // The observer is called only after the service start has been requested.
        observer.intentReceived(intent.getAction());
      }
      logger.d("RecalibrationReceiver: Finished handleReceive to start RecalibrationStateService.");
    }
  }

  public static void setRecalibrationObserver(RecalibrationStateObserver observer) {
    RecalibrationReceiver.observer = observer;
  }
}
