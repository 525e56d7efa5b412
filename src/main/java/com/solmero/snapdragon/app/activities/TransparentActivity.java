/*
 * Shows a transparent screen for one second after calling SystemUtil.toggleBrightness with false.
 * While shown, the window brightness is set from the system brightness setting, with a floor for
 * zero. The screen then closes itself.
 */
package com.solmero.snapdragon.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.SystemUtil;

public class TransparentActivity extends Activity {

    protected static final Logger logger = LoggerFactory.getLogger();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_transparent);
		
		SystemUtil.toggleBrightness(this, false);
		
		// The value 90 is used only when the system setting cannot be read.
		int screenBrightness = 90;
        try { 
            screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException exception) {
            logger.e("TransparentActivity: settings not found - " + exception.getMessage());
        }
        
        //Make sure the screen is bright in case the user had brightness = 0
        if (screenBrightness == 0) {
            // A system brightness of 0 would leave the window dark, so it is raised to 25.
            screenBrightness = 25;
        }
        //manually set the window brightness
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The setting runs from 0 to 255, while the window field takes 0 to 1. For example, 25
        // becomes about 0.098 and 255 becomes 1.0.
        lp.screenBrightness = screenBrightness / 255.0f;
        getWindow().setAttributes(lp);
        
		// Finishes the activity after 1000 ms.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

}
