package com.solmero.consia.data.cache;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.concurrent.TimeUnit;

public class SingleItemCache<T> implements Supplier<T> {
    private static final Logger logger = LoggerFactory.getLogger();

    private final Supplier<T> supplier;
    private final long cacheTimeOutMillis;
    private final String cacheName;

    /**
     * volatile, so a reset in one thread is seen by get in other threads.
     */
    private volatile Supplier<T> decoratedSupplier;

    private SingleItemCache(long timeout, TimeUnit unit, String cacheName, Supplier<T> supplier) {
        this.supplier = supplier;
        // If caching is disabled, this raw supplier stays in place and every get calls straight
        // through.
        this.decoratedSupplier = supplier;
        this.cacheTimeOutMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
        this.cacheName = cacheName;

        decorateSupplierIfCachingEnabled();
    }

    /**
     * Builds a {@link SingleItemCache} instance with the given timeout and name.
     * @param timeout cache timeout (TTL)
     * @param unit time unit
     * @param cacheName cache name
     * @param supplier Supplier of the cached item
     * @param <T> Type of the cached item
     * @return a {@link SingleItemCache} instance
     */
    public static <T> SingleItemCache<T> build(long timeout, TimeUnit unit, String cacheName, Supplier<T> supplier) {
        return new SingleItemCache<T>(timeout, unit, cacheName, supplier);
    }

    @Override
    public T get() {
        // Note that if caching is disabled, then the supplier itself is used as the decorated supplier.
        return decoratedSupplier.get();
    }

    /**
     * Resets the underlying cache.
     */
    public void reset() {
        // Swapping in a new memoizing wrapper drops the cached value, so the next get loads it
        // again.
        decorateSupplierIfCachingEnabled();
        logger.d(cacheName + " reset.");
    }

    private void decorateSupplierIfCachingEnabled() {
        // Guava's memoizeWithExpiration rejects durations that are not positive. That is why a
        // timeout of 0 (including one truncated to 0 ms) skips it.
        if (cacheTimeOutMillis > 0) {
            decoratedSupplier = Suppliers.memoizeWithExpiration(supplier, cacheTimeOutMillis, TimeUnit.MILLISECONDS);
        }
    }
}
