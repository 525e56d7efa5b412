/*
 * Short-lived activity that does all its work in onCreate: it reads the system brightness setting,
 * applies it to its own window and schedules its own finish.
 */
package com.solmero.snapdragon.app.ui.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.SystemUtil;

/**
 * Transparent activity that applies the system screen brightness to its window
 * and finishes itself after one second.
 */

public class TransparentActivity extends Activity {

  protected static final Logger logger = LoggerFactory.getLogger();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_transparent);

    SystemUtil.toggleBrightness(this, false);

    int curBrightness = 90; // used when the setting is missing

    try {
      curBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    } catch (Settings.SettingNotFoundException e) {
      logger.e("TransparentActivity: settings not found - " + e.getMessage());
    }

    // A stored value of 0 is raised to 25 so the window is not set fully dark.
    if (curBrightness == 0)
      curBrightness = 25;

    WindowManager.LayoutParams params = this.getWindow().getAttributes();
    // The setting runs from 0 to 255, while the window field takes a fraction: 90 gives about 0.35
    // and 25 about 0.10.
    params.screenBrightness = curBrightness / (float) 255;
    this.getWindow().setAttributes(params);

    // The Handler is created on the main thread inside onCreate, so finish runs on that thread
    // 1000 ms later.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        TransparentActivity.this.finish();
      }
    }, 1000);

  }

}
