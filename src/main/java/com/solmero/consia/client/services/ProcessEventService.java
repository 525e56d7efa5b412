package com.solmero.consia.client.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.events.compress.RawEventCompressor;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Compresses the captured raw events into events, on its alarm.
 */
public class ProcessEventService extends RoboWakefulIntentService {
  private static final Logger logger = LoggerFactory.getLogger();

  @Inject private RawEventCompressor rawEventCompressor;

  public ProcessEventService() {
    super("ProcessEventService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTimeMillis) {
    logger.d("ProcessEventService: compressing events");
    rawEventCompressor.compressEventsAtInterval(System.currentTimeMillis());
  }
}
