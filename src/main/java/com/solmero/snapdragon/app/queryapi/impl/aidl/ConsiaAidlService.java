/*
 * Lets other apps bind to this service and get a ConsiaService binder. On each bind, the API key
 * is read from the intent and passed to the injected factory, and the binder of the service it
 * builds is returned. The other lifecycle callbacks only log.
 */
package com.solmero.snapdragon.app.queryapi.impl.aidl;

import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import roboguice.service.RoboService;

/**
 * Service that can be bound to &amp; used by external apps
 */
public class ConsiaAidlService extends RoboService {
    private static final Logger logger = LoggerFactory.getLogger();

    @Inject
    private ConsiaServiceFactory consiaServiceFactory;

    public ConsiaAidlService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.d("Service started");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // If the CONSIA_API_KEY extra is absent, getStringExtra returns null, and that null key is
        // passed on to the factory unchanged.
        final String key = intent.getStringExtra("CONSIA_API_KEY");
        final ConsiaService service = consiaServiceFactory.create(key);
        return service.asBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        logger.d("Client unbound");
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        logger.d("Service stopped");
        super.onDestroy();
    }
}
