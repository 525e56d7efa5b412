package com.solmero.snapdragon.app.services;

import android.app.IntentService;
import android.content.Intent;

import com.solmero.snapdragon.app.ui.appwidget.AppWidgetUpdateController;

/**
 * Draws every widget of the app (started by AppWidgetController.updateAllWidgets).
 */
public class AppWidgetUpdateService extends IntentService {

  public AppWidgetUpdateService() {
    super("AppWidgetUpdateService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    new AppWidgetUpdateController(this, intent).startUpdates();
  }
}
