/*
 * Routes each call on a proxied DAO by method name: names containing queryForAll or queryForId are
 * answered from the two caches, and any other call runs on the wrapped DAO. Before delegating,
 * names containing delete, create, update or clearObjectCache first empty both caches, so the next
 * read reloads from the database.
 */
package com.solmero.consia.data.cache;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * {@link InvocationHandler} implementation that caches read-only method calls and invalidates the caches when
 * write methods are encountered. Note that only {@code queryForId} and {@code queryForAll} method calls will be cached.
 *
 * When a write method invocation is encountered, {@code entityCache} will be invalidated and {@code allEntitiesCache}
 * will be reset.
 *
 * @param <T> target entity type
 * @param <ID> target entity ID type
 */
final class InvalidateCacheOnWriteDaoProxy<T, ID> implements InvocationHandler {

    private final LoadingCache<ID, Optional<T>> entityCache;
    private final SingleItemCache<Iterable<T>> allEntitiesCache;
    private final Dao<T, ID> daoToDecorate;

    public InvalidateCacheOnWriteDaoProxy(final Dao<T, ID> daoToDecorate,
                                          final LoadingCache<ID, Optional<T>> entityCache,
                                          final SingleItemCache<Iterable<T>> allEntitiesCache) {
        this.entityCache = entityCache;
        this.allEntitiesCache = allEntitiesCache;
        this.daoToDecorate = daoToDecorate;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String methodName = method.getName();

        // Present means a cache answered. Absent means the call must reach the real DAO, and this
        // includes a queryForId that yields null, such as an unknown or filtered-out id.
        final Optional<? extends Object> daoResult = retrieveResultFromCache(methodName, args);

        final Object result;
        if (daoResult.isPresent()) {
            result = daoResult.get();
        } else {
            // Caches are cleared before the write runs. For example, update empties them and is
            // then run on the wrapped DAO.
            invalidateCachesIfRequired(methodName);
            try {
                result = method.invoke(daoToDecorate, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the DAO's own exception.
                throw e.getCause();
            }
        }
        return result;
    }

    private Optional<? extends Object> retrieveResultFromCache(String methodName, Object[] args) {
        // Matches by substring, and args[0] is taken as the id.
        return methodName.contains("queryForAll") ? Optional.fromNullable(queryForAll()) :
                methodName.contains("queryForId") ? Optional.fromNullable(queryForId((ID)args[0])) : Optional.<T>absent();
    }

    private T queryForId(ID id) {
        T result;
        try {
            // The loader stores missing or filtered entities as absent, which orNull turns into
            // null.
            result = entityCache.get(id).orNull();
        } catch (ExecutionException e) {
            DaoCacheBuilder.logger.e("Problem encountered querying entity by ID", e);
            result = null;
        }
        return result;
    }

    private List<T> queryForAll() {
        // Iterates the cached iterable once and returns an immutable list.
        return ImmutableList.copyOf(allEntitiesCache.get());
    }

    private void invalidateCachesIfRequired(final String methodName) {
      if (methodName.contains("delete") || methodName.contains("create") || methodName.contains("update")) {
           DaoCacheBuilder.logger.v("Invalidating caches as a non-read-only method was called: " + methodName);
           invalidateCaches();
      } else if (methodName.contains("clearObjectCache")) {
           DaoCacheBuilder.logger.v("Invalidating caches due to ORMLite request");
           invalidateCaches();
      }
    }

    private void invalidateCaches() {
        // reset replaces the memoized supplier, so the next queryForAll loads afresh.
        entityCache.invalidateAll();
        allEntitiesCache.reset();
    }
}
