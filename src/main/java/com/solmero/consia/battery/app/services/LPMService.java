/*
 * Hands each wakeful intent to the injected LPMHandler, choosing the handler call by which extra
 * the intent carries and falling back to a plain check when neither is present.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.battery.app.handlers.lpm.LPMHandler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class LPMService extends RoboWakefulIntentService {

    private static final Logger logger = LoggerFactory.getLogger();

    @Inject
    private LPMHandler lpmHandler;

    public LPMService() {
        super("LPMService");
    }

    @Override
    public void doWakefulWork(Intent intent, long timeNow) {
        try {
            // Only the presence of the extra is tested, not its value, and settings changes win:
            // an intent carrying both extras never toggles.
            if (intent.hasExtra("LPM_SETTINGS_CHANGED")){
                lpmHandler.settingsChanged(intent);
            }
            else if (intent.hasExtra("LPM_WIDGET_TOGGLE")){
                lpmHandler.toggleLPM();
            }
            else {
                lpmHandler.checkLPM();
            }
        } catch (Exception e) {
            logger.e("LPMService.doWakefulWork Error", e);
        }
    }
}
