/*
 * Guice wiring for the places package. PlaceManager is bound to one shared implementation.
 * PlacesGenerator comes from its provider without a scope, so the provider is asked again for each
 * injection. The current place is served through an expiring single-item cache that loads from
 * CurrentPlaceSupplier.
 */
package com.solmero.consia.location;

import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.cache.SingleItemCache;
import com.solmero.consia.location.impl.PlaceManagerImpl;
import com.solmero.consia.location.places.PlacesGenerator;
import com.solmero.consia.location.places.PlacesGeneratorProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.concurrent.TimeUnit;

public class PlacesModule extends AbstractModule {
    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    protected void configure() {
        // Only times the binding calls, for the debug log line.
        Stopwatch stopwatch = new Stopwatch().start();
        bind(PlaceManager.class).to(PlaceManagerImpl.class).in(Scopes.SINGLETON);
        bind(PlacesGenerator.class).toProvider(PlacesGeneratorProvider.class);
        logger.d("Guice Module (%s) initialised in: %s", toString(), stopwatch.stop());
    }

    @Provides @Singleton
    public Supplier<Place> getCurrentPlaceSupplier(PropertyManager propertyManager, CurrentPlaceSupplier currentPlaceSupplier) {
        return getCurrentPlaceSingleItemCache(propertyManager, currentPlaceSupplier);
    }

    @Provides @Singleton
    public SingleItemCache<Place> getCurrentPlaceSingleItemCache(PropertyManager propertyManager, CurrentPlaceSupplier currentPlaceSupplier) {
        // The expiry is read from the property once, when the singleton is built, and counted in
        // minutes.
        return SingleItemCache.build(propertyManager.getLongProperty("CURRENT_PLACE_CACHE_EXPIRY_MINS"),
                TimeUnit.MINUTES, "Current Place Cache", currentPlaceSupplier);
    }
}
