package com.solmero.consia.client.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.events.wifi.capture.WifiCapturer;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;

/**
 * Captures the wifi radio and connection state as events.
 */
public class WiFiEventService extends RoboWakefulIntentService {

  @Inject private WifiCapturer wifiCapturer;

  public WiFiEventService() {
    super("WiFiEventService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTimeMillis) {
    wifiCapturer.captureWifi(System.currentTimeMillis(), DateUtil.offsetFromUTC(Calendar.getInstance()));
  }
}
