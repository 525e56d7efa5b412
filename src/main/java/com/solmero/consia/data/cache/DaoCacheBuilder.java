package com.solmero.consia.data.cache;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.Dao;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Supplies methods to decorate {@link Dao} objects with caching functionality.
 *
 * @param <T> DAO entity type
 * @param <ID> DAO entity id
 */
public class DaoCacheBuilder<T, ID> {
    static final Logger logger = LoggerFactory.getLogger();

    private final Dao<T, ID> daoToDecorate;
    private final long cacheInvalidationTimeMillis;
    private final CacheBuilder<Object, Object> cacheBuilder;
    /**
     * Both options are set through filter and postProcess. Passing null clears them back to
     * absent.
     */
    private Optional<Function<T, T>> postLoadEntityProcessor = Optional.absent();
    private Optional<Predicate<T>> entityFilter = Optional.absent();

    private final RemovalListener<Object, Object> cacheRemovalListener = new RemovalListener<Object, Object>() {
        @Override
        public void onRemoval(RemovalNotification<Object, Object> notification) {
            logger.d("Item evicted from cache: " + notification.getValue());
        }
    };

    private DaoCacheBuilder(Dao<T, ID> daoToDecorate, long cacheInvalidationTimeMillis) {
        this.daoToDecorate = daoToDecorate;
        this.cacheInvalidationTimeMillis = cacheInvalidationTimeMillis;
        // Every cache that build() creates shares this expiry. The value is never negative,
        // because cache() turns non-positive timeouts into 0.
        this.cacheBuilder = CacheBuilder.newBuilder()
            .expireAfterWrite(cacheInvalidationTimeMillis, TimeUnit.MILLISECONDS)
            .removalListener(cacheRemovalListener);
    }

    /**
     * Creates a {@link DaoCacheBuilder} for the given DAO and caching parameters.
     * @param dao DAO to decorate with caching
     * @param timeout caching timeout
     * @param unit time unit
     * @return {@link DaoCacheBuilder}
     */
    public static  <T, ID> DaoCacheBuilder<T, ID> cache(Dao<T, ID> dao, long timeout, TimeUnit unit) {
        // A timeout of zero or less becomes 0, and build() reads 0 as "caching disabled".
        long cacheTimeOutAsMillis = getCacheTimeOutAsMillis(getEntityClassName(dao), timeout, unit);
        return new DaoCacheBuilder<T, ID>(dao, cacheTimeOutAsMillis);
    }

    /**
     * Adds a filter that will be used to filter individual entities when fetching them from the DB, or all entities at once.
     * @param predicate filtering predicate
     * @return DaoCacheBuilder
     */
    public DaoCacheBuilder<T, ID> filter(Predicate<T> predicate) {
        this.entityFilter = Optional.fromNullable(predicate);
        return this;
    }

    /**
     * Post process the entities when fetching them from the database
     * @param function function applied to each loaded entity
     * @return DaoCacheBuilder
     */
    public DaoCacheBuilder<T, ID> postProcess(Function<T, T> function) {
        this.postLoadEntityProcessor = Optional.fromNullable(function);
        return this;
    }

    /**
     * Returns a decorated {@link Dao} with caching applied. If the specified cache invalidation timeout is 0 or less,
     * then caching is disabled and the undecorated DAO is returned.
     * @return a decorated DAO with caching
     */
    public Dao<T, ID> build() {
        final Dao<T, ID> decoratedDao;
        // When caching is disabled, the plain DAO is returned, so the filter and the
        // post-processor are never applied.
        if (cacheInvalidationTimeMillis <= 0) {
            logger.d("Caching disabled for entities: " + getEntityClassName(daoToDecorate));
            decoratedDao = daoToDecorate;
        } else {
            // Each call to build() creates new caches, so two decorated DAOs never share cached
            // data.
            final CacheLoader<ID, Optional<T>> entityByIdLoader = getEntityByIdLoader();
            final LoadingCache<ID, Optional<T>> entityCache = cacheBuilder.build(entityByIdLoader);
            final SingleItemCache<Iterable<T>> allEntitiesCache = createAllEntitiesCache();

            decoratedDao = buildDaoProxy(daoToDecorate, entityCache, allEntitiesCache);
        }

        return decoratedDao;
    }

    private static <T,ID> Dao<T, ID> buildDaoProxy(Dao<T, ID> daoToDecorate, LoadingCache<ID, Optional<T>> entityCache, SingleItemCache<Iterable<T>> allEntitiesCache) {
        // The proxy implements only the Dao interface. Casting the result to a concrete DAO class
        // throws ClassCastException.
        Class<?>[] interfaces = {Dao.class};
        InvocationHandler handler = new InvalidateCacheOnWriteDaoProxy<T, ID>(daoToDecorate, entityCache, allEntitiesCache);
        return (Dao<T, ID>)Proxy.newProxyInstance(DaoCacheBuilder.class.getClassLoader(), interfaces, handler);
    }


    private SingleItemCache<Iterable<T>> createAllEntitiesCache() {
        String cacheName = "All Entities Cache: " + getEntityClassName(daoToDecorate);
        return SingleItemCache.build(cacheInvalidationTimeMillis, TimeUnit.MILLISECONDS, cacheName, new AllEntitiesSupplier());
    }

    private CacheLoader<ID, Optional<T>> getEntityByIdLoader() {
        return new CacheLoader<ID, Optional<T>>() {
            @Override
            public Optional<T> load(ID id) throws Exception {
                // Returns null when no row matches. The filter then receives that null, and it
                // always sees the entity before post-processing.
                final T entity = daoToDecorate.queryForId(id);
                if (entityFilter.isPresent()) {
                    if (!entityFilter.get().apply(entity)) {
                        // An entity that is filtered out is cached as absent, so it is not queried
                        // again until it expires or the cache is invalidated.
                        return Optional.absent();
                    }
                }
                // Wrapped in Optional because a Guava CacheLoader may not return null.
                return postLoadEntityProcessor.isPresent() ? Optional.fromNullable(postLoadEntityProcessor.get().apply(entity)) : Optional.fromNullable(entity);
            }
        };
    }

    private static <T, ID> String getEntityClassName(Dao<T, ID> dao) {
        return dao.getDataClass().getSimpleName();
    }

    private static <T, ID> long getCacheTimeOutAsMillis(String entityClassName, long timeout, TimeUnit timeUnit) {
        long cacheInvalidationTimeMillis = 0;
        if (timeout > 0) {
            // Converting truncates: 5 minutes gives 300000 ms, but 999 microseconds gives 0, which
            // disables caching.
            cacheInvalidationTimeMillis = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
            logger.d("DAO caching enabled for entities of type: " + entityClassName
                    + ", invalidating entries after: " + cacheInvalidationTimeMillis + "ms.");
        }
        return cacheInvalidationTimeMillis;
    }

    /**
     * {@link Supplier} for fetching all entities from a given DAO.
     */
    private final class AllEntitiesSupplier implements Supplier<Iterable<T>> {
        @Override
        public Iterable<T> get() {
            Iterable<T> result;
            try {
                Iterable<T> entities = daoToDecorate.queryForAll();
                if (entityFilter.isPresent()) {
                    // Iterables.filter and transform return lazy views. The memoized value is the
                    // view, so the filter and the post-processor run again each time it is
                    // iterated.
                    entities = Iterables.filter(entities, entityFilter.get());
                }
                result = postLoadEntityProcessor.isPresent() ? Iterables.transform(entities, postLoadEntityProcessor.get()) : entities;
            } catch (SQLException e) {
                logger.e("Problem loading cache", e);
                // The empty list is memoized like any other result, so a failed load stays cached
                // until it expires or is reset.
                result = Collections.<T>emptyList();
            }
            return result;
        }
    }
}
