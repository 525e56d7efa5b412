package com.solmero.snapdragon.app.services;

import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetUpdateController;

/**
 * Applies a widget toggle (the intent's EXTRA_ACTION) and redraws the widgets, holding a wake lock
 * (started by AppWidgetToggleReceiver).
 */
public class AppWidgetUpdateWakeLockService extends WakeLockIntentService {

  public AppWidgetUpdateWakeLockService() {
    super("AppWidgetUpdateWakeLockService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    new AppWidgetUpdateController(this, intent).startUpdates();
  }
}
