/*
 * Android bound service that hands every binding client the binder of an injected ConsiaService
 * implementation. The RoboGuice base service fills the injected field, so that field must be set
 * before any binding arrives. The other lifecycle methods only log, apart from onUnbind, which
 * asks for rebind callbacks.
 */
package com.solmero.consia.client.queryapi.impl.aidl;

import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import roboguice.service.RoboService;

/**
 * Server-side AIDL implementation. Android service responsible for facilitating communication between a client app
 * and consia.
 */
public class ConsiaAidlService extends RoboService {

    private static final Logger logger = LoggerFactory.getLogger();

    @Inject
    private ConsiaService consiaService;

    @Override
    public void onCreate() {
        // Must stay first: the RoboGuice base class sets up injection here, and onBind depends on
        // the injected consiaService.
        super.onCreate();
        logger.d("Service started");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the binder of the same injected instance, whatever the intent
        // contains.
        return consiaService.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.d("Client unbound");
        // Returning true tells Android to call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        logger.d("Service stopped");
        super.onDestroy();
    }

}
