/*
 * Binds the client's scheduler, raw event compressor, app, call and wifi capturers, battery state
 * handler and data collection master switch, then logs how long configure took. Six of these seven
 * bindings go to provider classes, so Guice gets those objects from the providers. The master
 * switch is bound straight to its implementation class, which Guice constructs. No scope is set
 * here, and ConsiaCommonModule installs this module inside its own configure.
 */
package com.solmero.consia.client;

import com.google.common.base.Stopwatch;
import com.google.inject.AbstractModule;
import com.solmero.consia.client.data.collection.DataCollectionMasterSwitch;
import com.solmero.consia.client.data.collection.impl.DataCollectionMasterSwitchImpl;
import com.solmero.consia.client.data.handler.battery.BatteryStateChangeHandler;
import com.solmero.consia.client.data.handler.battery.BatteryStateChangeHandlerProvider;
import com.solmero.consia.client.events.app.capture.AppCapturer;
import com.solmero.consia.client.events.app.capture.AppCapturerProvider;
import com.solmero.consia.client.events.call.capture.CallCapturer;
import com.solmero.consia.client.events.call.capture.CallCapturerProvider;
import com.solmero.consia.client.events.compress.RawEventCompressor;
import com.solmero.consia.client.events.compress.RawEventCompressorProvider;
import com.solmero.consia.client.events.wifi.capture.WifiCapturer;
import com.solmero.consia.client.events.wifi.capture.WifiCapturerProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;
import com.solmero.consia.scheduler.SchedulerProvider;

/**
 * This is the core module for the Consia Client.
 */
public class ConsiaCoreModule extends AbstractModule {
    private static final Logger logger = LoggerFactory.getLogger();
    
    public ConsiaCoreModule() { }
    
    @Override
    protected void configure() {
        final Stopwatch timer = new Stopwatch().start();
        bind(Scheduler.class).toProvider(SchedulerProvider.class);
        bind(RawEventCompressor.class).toProvider(RawEventCompressorProvider.class);
        bind(AppCapturer.class).toProvider(AppCapturerProvider.class);
        bind(BatteryStateChangeHandler.class).toProvider(BatteryStateChangeHandlerProvider.class);
        // Linked binding: Guice creates DataCollectionMasterSwitchImpl through its injectable
        // constructor instead of asking a provider.
        bind(DataCollectionMasterSwitch.class).to(DataCollectionMasterSwitchImpl.class);
        bind(CallCapturer.class).toProvider(CallCapturerProvider.class);
        bind(WifiCapturer.class).toProvider(WifiCapturerProvider.class);
        
        // The module's toString() names it in the log, and stopping the stopwatch gives the time
        // elapsed since configure began.
        logger.d("Guice Module (%s) initialised in: %s", toString(), timer.stop());
    }

}
