/*
 * On each wakeful run, asks the injected WhatsNewHandler to check for what's new content and logs
 * any failure.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.battery.app.handlers.whatsnew.WhatsNewHandler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Service that checks for "what's new" content.
 */
public class WhatsNewService extends RoboWakefulIntentService {

    /**
     * The logger object for the service.
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Filled by Guice injection before doWakefulWork calls checkWhatsNew on it.
     */
    @Inject
    private WhatsNewHandler whatsNewHandler;

    /**
	 * Constructor.
	 */
	public WhatsNewService() {
		super("WhatsNewService");
	}

	/**
	 * The main service driver.
	 */
	@Override
	public void doWakefulWork(Intent intent, long startedId) 
	{     
		logger.d("WhatsNewService: doWakefulWork.");
        // Any exception from the check is logged and swallowed, so the run always ends normally.
        try {
            whatsNewHandler.checkWhatsNew();
        }catch(Exception e) {
            logger.e("WhatsNewService.doWakefulWork Error", e);
        }
	}
}
