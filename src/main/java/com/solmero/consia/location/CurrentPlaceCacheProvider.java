package com.solmero.consia.location;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.cache.SingleItemCache;

import java.util.concurrent.TimeUnit;

/**
 * Provides the current place supplier, decorated with a cache
 * 
 */
public class CurrentPlaceCacheProvider implements Provider<SingleItemCache<Place>> {

    private final SingleItemCache<Place> decoratedCurrentPlaceSupplier;

    @Inject
    CurrentPlaceCacheProvider(PropertyManager propertyManager, CurrentPlaceSupplier currentPlaceSupplier) {
        long expiryTimeMins = propertyManager.getLongProperty("CURRENT_PLACE_CACHE_EXPIRY_MINS");

        this.decoratedCurrentPlaceSupplier = SingleItemCache.build(expiryTimeMins, TimeUnit.MINUTES, "Current Place Cache", currentPlaceSupplier);
    }

    @Override
    public SingleItemCache<Place> get() {
        return decoratedCurrentPlaceSupplier;
    }
}
