package com.solmero.consia.app.common;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Guice provider that builds a new DeviceStatus from the injected Application's context on every
 * call to get.
 */
public class DeviceStatusProvider implements Provider<DeviceStatus> {
    @Inject
    private Application application;
    
    @Override
    public DeviceStatus get() {
        return new DeviceStatus(application.getApplicationContext());
    }
    
    
}
