package com.solmero.consia.client.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.client.capture.FeatureCapturer;
import com.solmero.consia.client.events.app.capture.AppCapturer;
import com.solmero.consia.client.receivers.CaptureEventServiceReceiver;
import com.solmero.consia.data.constants.KeyValueConstants;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import roboguice.service.RoboIntentService;

public class CaptureEventService extends RoboIntentService implements KeyValueConstants{
  public static final int ALARM_TYPE = 1;
  private static final Logger logger = LoggerFactory.getLogger();

  @Inject private AppCapturer appCapturer;
  @Inject private FeatureCapturer featureCapturer;


  public CaptureEventService() {
    super("CaptureEventService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      long now = System.currentTimeMillis();
      appCapturer.captureApp(now);
      
      featureCapturer.captureAppFeatures(now);
    } catch (Exception e) {
      logger.e("CaptureEventService: Error.", e);
    }
  }


  public static PendingIntent getIntent(Context context, Integer alarmType) {
      Intent intent = new Intent(context, CaptureEventServiceReceiver.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      return pendingIntent;
  }
}
