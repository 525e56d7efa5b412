package com.solmero.consia.client.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.predict.impl.MLPredictTester;

/**
 * Runs the prediction self-test, on its alarm.
 */
public class PredictTestService extends RoboWakefulIntentService {

  @Inject private MLPredictTester predictTester;

  public PredictTestService() {
    super("PredictTestService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTimeMillis) {
    predictTester.usePhoneInNext();
    predictTester.useAppsInNext();
    predictTester.nextMove();
    predictTester.haveWifi();
  }
}
