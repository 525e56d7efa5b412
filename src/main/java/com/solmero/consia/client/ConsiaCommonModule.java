/*
 * Sets up the client's Guice bindings and installs the core, places and prediction modules. Most
 * types are bound to provider classes; the database factory and PropertyManager are bound to
 * ready-made instances. The one PropertyManagerImpl made in configure serves both as the
 * PropertyManager binding and as the argument to PredictionModule, so both share one object. The
 * @Provides methods supply named values: the app version string, the learning-mode flag, a list of
 * models and the package name used as a context identifier. The time configure takes is logged at
 * debug level.
 */
package com.solmero.consia.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.cache.LoadingCache;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.DeviceStatusProvider;
import com.solmero.consia.app.common.chipset.validator.ChipsetValidator;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.client.chipset.validator.ChipsetValidatorProvider;
import com.solmero.consia.client.predict.PredictionModule;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.impl.RemoteServiceImpl;
import com.solmero.consia.client.serverapi.DeviceInfoProvider;
import com.solmero.consia.client.serverapi.NetworkApiProvider;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.DatabaseFactory;
import com.solmero.consia.location.PlacesModule;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.math.TrigCalc;
import com.solmero.consia.math.TrigCalcProvider;
import com.solmero.consia.network.file.DeviceInfo;

import java.util.concurrent.ExecutionException;

import javax.inject.Named;

public class ConsiaCommonModule extends AbstractModule {
    private static final Logger logger = LoggerFactory.getLogger();
    /**
     * Package whose version name is added in parentheses to the app version when that package is
     * installed on the device.
     */
    private static final String  SERVICE_PACKAGE  = "com.solmero.snapdragon.app.system";

    @Override
    protected void configure() {
        // Started before any binding or install, so the final debug log covers the whole
        // configure, including the installed modules.
        final Stopwatch timer = new Stopwatch().start();
        // The TypeLiteral keeps the generic type as the binding key, and the factory singleton is
        // handed over as an instance, so Guice never constructs its own.
        bind(new TypeLiteral<DatabaseFactory<ConsiaDatabase>>() {}).toInstance(ConsiaDatabaseFactory.getInstance());
        
        install(new ConsiaCoreModule());
        
        // Only this provider binding is scoped here; the unscoped ones below run their provider
        // again for each injection.
        bind(DeviceStatus.class).toProvider(DeviceStatusProvider.class).in(Scopes.SINGLETON);
        bind(ChipsetValidator.class).toProvider(ChipsetValidatorProvider.class);
        
        install(new PlacesModule());
        
        bind(NetworkApi.class).toProvider(NetworkApiProvider.class);
        bind(DeviceInfo.class).toProvider(DeviceInfoProvider.class);
        
        bind(ConsiaService.class).to(RemoteServiceImpl.class);
        
        bind(TrigCalc.class).toProvider(TrigCalcProvider.class);

        final PropertyManagerImpl propertyManagerImpl = new PropertyManagerImpl();
        bind(PropertyManager.class).toInstance(propertyManagerImpl);

        // The bound PropertyManager instance is also handed to the prediction module
        install(new PredictionModule(propertyManagerImpl));
        bind(com.solmero.consia.client.queryapi.aidl.ConsiaService.class).to(com.solmero.consia.client.queryapi.impl.RemoteServiceImpl.class);
        
        logger.d("Guice Module (%s) initialised in: %s", toString(), timer.stop());
    }
    
    /**
     * Being a singleton, the package lookup and log run once per injector. Failure to load the
     * cache entry surfaces as ExecutionException, and an absent Optional makes the inner get()
     * throw. Example: this app at "2.1" with the service at "1.4" gives "2.1 (1.4)".
     */
    @Provides @Singleton @Named("SnapdragonAppVersion")
    String provideAppVersionInfo(final Context context, LoadingCache<String, Optional<PackageInfo>> packageInfo) throws ExecutionException {
        final String appVersion = getAppVersion(context, packageInfo.get(context.getPackageName()).get());
        logger.i("Snapdragon App Version %s", appVersion);

        return appVersion;
    }
    
    /**
     * Unscoped, so each injection opens the battery database, reads learning mode and releases the
     * factory in the finally block, even when the check throws.
     */
    @Provides @Named("ILM_ENABLED")
    Boolean provideIlmEnabled() throws Exception {
        BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
        try {
            return IlmUtils.isInLearningMode(db);
        } finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
    }
    
    // the models this app uses, comma-delimited; empty: every model
    @Provides @Named("appMlModelsList")
    String provideAppMlModelsList() {
        return "";
    }
    
    /**
     * Gives the running app's package name.
     */
    @Provides @Named("context_identifier")
    String provideContextIdentifier(final Context context) {
        return context.getPackageName();
    }
    
    /**
     * Starts from the app's version name and appends " (x)" only when the service version is
     * present, e.g. "3.0" becomes "3.0 (1.2)"; otherwise the result is the plain version name.
     */
    private static String getAppVersion(final Context context, final PackageInfo pi) {   
        StringBuilder sb = new StringBuilder(pi.versionName); 
        Optional<String> systemServiceVersion = getServiceApkVersion(context);
        if (systemServiceVersion.isPresent()) {
            sb.append(" (");
            sb.append(systemServiceVersion.get());
            sb.append(')');
        }
        
        return sb.toString();
    }
    
    /**
     * Flags 0 asks the package manager for no extra data. Only NameNotFoundException is caught,
     * turning a missing package into an absent result plus an info log.
     */
    private static Optional<String> getServiceApkVersion(Context context) {        
        Optional<String> version = Optional.absent();
        try {
            version = Optional.of(context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            logger.i("System Service (apk) not installed on device.");
        };
        
        return version;
    }
}
