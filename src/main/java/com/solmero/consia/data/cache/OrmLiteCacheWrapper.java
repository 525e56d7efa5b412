package com.solmero.consia.data.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Maps;
import com.solmero.consia.data.property.PropertyProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.persistence.Entity;

/**
 * Keeps one Guava cache per entity class in a concurrent map. Caches are created on first access,
 * so registerClass needs to do nothing.
 */
public class OrmLiteCacheWrapper implements XiamCache {

	/**
	 * Default invalidation time. All entries expire after this time by default.
	 */
	public final static long DEFAULT_INVALADATION_TIME_SECS = 5 * 60;
	/**
	 * Default maximum size for the cache.
	 */
	public final static long DEFAULT_CACHE_SIZE = 200;
	/**
	 * Property key for the number of cache operations between two cache stats log entries.
	 */
	public final static String PP_CACHE_STATS_LOGGING_FREQUENCY = "CACHE_STATS_LOGGING_FREQUENCY";

	private final PropertyProvider pp;

	private final Map<Class<?>, Cache<?, ?>> classMaps;
	private final int cacheStatsLoggingFrequency;
	private final boolean logCacheStats;

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Create a wrapper for the local cache.
	 *
	 * @param defaultMaximumSize      Maximum size of the underlying cache.
	 * @param defaultInvalidationTime Time until cache entry expires.
	 * @param pp                      Property value provider.
	 * @param clazz                   Entity class to create the initial cache for.
	 */
	public OrmLiteCacheWrapper(final long defaultMaximumSize, final long defaultInvalidationTime, final PropertyProvider pp, final Class<?> clazz) {
		this.pp = pp;
		this.classMaps = Maps.newConcurrentMap();
		// Parsed with Integer.valueOf, so a non-numeric value makes the constructor throw
		// NumberFormatException. Zero or less turns stats logging off.
		this.cacheStatsLoggingFrequency = Integer.valueOf(this.pp.getProperty(PP_CACHE_STATS_LOGGING_FREQUENCY, "0"));
		this.logCacheStats = this.cacheStatsLoggingFrequency > 0;
		// Only this first class gets the sizes passed in here; every other class reads its limits
		// from properties in addNewCache.
		createCache(clazz, getTableName(clazz), defaultMaximumSize, defaultInvalidationTime);
	}

	/**
	 * Register a class that will be cached: its cache is created on first use.
	 */
	@Override
	public <T> void registerClass(Class<T> clazz) {
	}

	/**
	 * Get an object from the cache.
	 */
	@Override
	public <T, ID> T get(Class<T> clazz, ID id) {
		final Cache<Object, T> cacheForEntityClass = this.getCacheForEntityClass(clazz);

		// getIfPresent never loads, so a miss returns null and the caller goes to the database.
		final T entity = cacheForEntityClass.getIfPresent(id);

		if (entity == null) {
			this.verboseLogging("Cache miss for entry with ID: " + id);
		} else {
			this.verboseLogging("Entry: " + entity + " found in cache.");
		}
		return entity;
	}

	/**
	 * Put an object on the cache.
	 */
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		final Cache<ID, T> cache = this.getCacheForEntityClass(clazz);

		cache.put(id, data);

		this.verboseLogging("Entry: " + data + " added to cache.");
	}

	/**
	 * Overwrite an existing object's id.
	 */
	@Override
	public <T, ID> T updateId(Class<T> clazz, ID currentId, ID newId) {
		// When the entry is not cached, nothing is moved and null is returned.
		final T data = this.get(clazz, currentId);

		if (data == null) {
			return null;
		}

		// The old key is removed before the entry is stored under the new one, so it never sits
		// under both IDs.
		this.remove(clazz, currentId);
		this.put(clazz, newId, data);

		return data;
	}

	/**
	 * Remove an object from the cache.
	 */
	@Override
	public <T, ID> void remove(Class<T> clazz, ID id) {
		final Cache<ID, T> cache = this.getCacheForEntityClass(clazz);
		cache.invalidate(id);
	}

	/**
	 * Remove all objects of the given class from the cache.
	 */
	@Override
	public <T> void clear(Class<T> clazz) {
		final Cache<Object, T> cacheForEntityClass = this.getCacheForEntityClass(clazz);
		cacheForEntityClass.invalidateAll();
	}

	/**
	 * Remove all objects from all caches.
	 */
	@Override
	public void clearAll() {
		for (final Class<?> clazz : this.classMaps.keySet()) {
			this.clear(clazz);
		}
	}

	@Override
	public <T> int size(Class<T> clazz) {
		final Cache<Object, T> cacheForEntityClass = this.getCacheForEntityClass(clazz);
		// Guava reports an approximate long size, which is narrowed to int here.
		return (int) cacheForEntityClass.size();
	}

	@Override
	public int sizeAll() {
		int total = 0;
		for (final Class<?> clazz : this.classMaps.keySet()) {
			total += this.size(clazz);
		}

		return total;
	}

	@Override
	public <T> Collection<T> getCachedEntities(Class<T> clazz) {
		final Cache<Object, T> cacheForEntityClass = this.getCacheForEntityClass(clazz);
		// A read-only live view: later puts, evictions and expiries show through it.
		return Collections.unmodifiableCollection(cacheForEntityClass.asMap().values());
	}

	public static int getMaximumSize(String cacheName, PropertyProvider pp) {
		// For table "USERS" this reads "CACHE_USERS_SIZE" and falls back to "200". A non-numeric
		// value throws NumberFormatException.
		return Integer.valueOf(pp.getProperty("CACHE_" + cacheName.toUpperCase() + "_SIZE", String.valueOf(DEFAULT_CACHE_SIZE)));
	}

	public static int getCacheInvalidationTime(String cacheName, PropertyProvider pp) {
		// The value is in seconds, with a default of 300 (five minutes). The key for "USERS" is
		// "CACHE_USERS_ENTRY_INVALIDATION_TIME".
		return Integer.valueOf(pp.getProperty("CACHE_" + cacheName.toUpperCase() + "_ENTRY_INVALIDATION_TIME", String.valueOf(DEFAULT_INVALADATION_TIME_SECS)));
	}


	private static String getTableName(final Class<?> entityClass) {
		// An @Entity name is used exactly as written. Otherwise a class named Order gives "ORDER".
		return entityClass.isAnnotationPresent(Entity.class) ? entityClass.getAnnotation(Entity.class).name() : entityClass.getSimpleName().toUpperCase();
	}

	private <T, ID> Cache<ID, T> addNewCache(final Class<T> clazz) {
		final String tableName = getTableName(clazz);
		final long maximumSize = getMaximumSize(tableName, this.pp);
		final long cacheInvalidationTime = getCacheInvalidationTime(tableName, this.pp);

		return this.createCache(clazz, tableName, maximumSize, cacheInvalidationTime);
	}

	private <T, ID> Cache<ID, T> createCache(final Class<T> clazz, final String tableName, long maximumSize, long cacheInvalidationTime) {
		// Only negative values fall back to the defaults. Zero is kept: a maximum size of 0 holds
		// no entries, and a time of 0 expires them at once.
		if (maximumSize < 0) {
			maximumSize = DEFAULT_CACHE_SIZE;
		}

		if (cacheInvalidationTime < 0) {
			cacheInvalidationTime = DEFAULT_INVALADATION_TIME_SECS;
		}

		final RemovalListener<Object, Object> removalListener = new RemovalListener<Object, Object>() {
			@Override
			public void onRemoval(final RemovalNotification<Object, Object> notification) {
				// Calls size(clazz), which finds this cache because it is put into classMaps
				// before it can hold any entry.
				verboseLogging("Entry with key: " + notification.getKey() + " removed from cache. Current Cache size is: " + size(clazz));
			}
		};

		// Expiry here is in seconds, unlike DaoCacheBuilder, which works in milliseconds.
		final CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder().maximumSize(maximumSize).expireAfterWrite(cacheInvalidationTime, TimeUnit.SECONDS).removalListener(removalListener);

		@SuppressWarnings("unchecked") final Cache<ID, T> newlyCreatedCache = (Cache<ID, T>)buildCache(cacheBuilder, tableName);

		this.classMaps.put(clazz, newlyCreatedCache);

		logger.d("Created a new cache for entities from table: " + tableName + ", maximumSize: " + maximumSize + ", cacheInvalidationTime: " + cacheInvalidationTime);

		return newlyCreatedCache;
	}

	private <T, ID> Cache<ID, T> buildCache(final CacheBuilder<ID, T> cacheBuilder, final String tableName) {
		Cache<ID, T> cache = cacheBuilder.build();

		if (this.logCacheStats) {
			logger.d("Logging cache stats for entity: " + tableName);
			cache = this.decorateCacheWithStatsLogging(tableName, cache);
		}

		return cache;
	}

	private <T, ID> Cache<ID, T> decorateCacheWithStatsLogging(final String entityTableName, final Cache<ID, T> entityCache) {
		return (Cache<ID, T>)Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class<?>[]{Cache.class}, new InvocationHandler() {
			private int operationCount;

			@Override
			public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
				// Only reached when the frequency is above zero, so the modulo never divides by
				// zero. With a frequency of 100, stats are logged on calls 0, 100, 200 and so on.
				if ((this.operationCount++ % OrmLiteCacheWrapper.this.cacheStatsLoggingFrequency) == 0) {
					logger.d("Stats for Cache(" + entityTableName + "): " + entityCache.stats().toString());
				}
				return method.invoke(entityCache, args);
			}
		});
	}

	@SuppressWarnings("unused")
	private void verboseLogging(final String msg) {
	}

	/**
	 * Get the cache for the passed class.
	 *
	 * @param clazz class to obtain cache for.
	 * @param <T>   Type of object to store in cache.
	 * @param <ID>  Type of id for object to store.
	 * @return Cache for passed class.
	 */
	private <T, ID> Cache<ID, T> getCacheForEntityClass(final Class<T> clazz) {
		// A class seen for the first time gets a new cache sized from its table properties.
		final Cache<?, ?> currentClassMap = this.classMaps.get(clazz);
		final Cache<ID, T> cacheForEntityClass = currentClassMap != null ? (Cache<ID, T>)currentClassMap : this.addNewCache(clazz);
		return cacheForEntityClass;
	}
}
