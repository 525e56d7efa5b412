package com.solmero.consia.client.predict.cache.ml;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static factory methods for building a {@code CacheLoader} from an async function.
 */
public final class CacheLoaders {

  /**
   * Returns a {@link CacheLoader} whose loads are computed by the given async
   * function; a load waits for the resulting future without a timeout.
   *
   * @param asyncFunction an async function to support this async loader
   *
   * @return a wrapping AsyncCacheLoader object
   */
  public static <K, V> CacheLoader<K, V> fromAsyncFunction(AsyncFunction<K, V> asyncFunction) {
    return new AsyncCacheLoader<>(asyncFunction);
  }

  /**
   * Returns a {@link CacheLoader} whose loads are computed by the given async
   * function; a load waits at most the given timeout for the resulting future.
   *
   * @param asyncFunction an async function to support this async loader
   * @param timeout the maximum time to wait for a load, must be non-negative
   * @param unit the unit of the timeout
   *
   * @return a wrapping AsyncCacheLoader object
   */
  public static <K, V> CacheLoader<K, V> fromAsyncFunction(final AsyncFunction<K, V> asyncFunction,
                                                           final long timeout,
                                                           final TimeUnit unit) {
    Preconditions.checkArgument(timeout >= 0, "timeout must be non-negative");
    Preconditions.checkNotNull(unit, "unit");
    return new AsyncCacheLoader<>(asyncFunction, timeout, unit);
  }

  private CacheLoaders() {
    // Adding a private constructor as all methods are static
  }

  /**
   * Adapts an AsyncFunction to a CacheLoader. A timeout of -1 with a null unit means loads wait
   * indefinitely.
   */
  static class AsyncCacheLoader<K, V> extends CacheLoader<K, V> implements Serializable {

    private static final long serialVersionUID = -486507737167046973L;
    private final AsyncFunction<K, V> asyncFunction;
    private final long timeout;
    private final TimeUnit unit;

    AsyncCacheLoader(AsyncFunction<K, V> asyncFunction) {
      this.asyncFunction = asyncFunction;
      this.timeout = -1;
      this.unit = null;
    }

    AsyncCacheLoader(AsyncFunction<K, V> asyncFunction, long timeout, TimeUnit unit) {
      this.asyncFunction = asyncFunction;
      this.timeout = timeout;
      this.unit = unit;
    }

    /**
     * Returns the function's future directly, so a refresh never blocks the caller. oldValue is
     * ignored and no timeout applies.
     */
    @Override
    public ListenableFuture<V> reload(K key, V oldValue) throws Exception {
      return asyncFunction.apply(key);
    }

    /**
     * A TimeoutException from the timed get propagates out of load to the cache.
     */
    @Override
    public V load(K key) throws Exception {
      ListenableFuture<V> future = asyncFunction.apply(key);
      try {
        return (timeout >= 0 && unit != null) ? future.get(timeout, unit) : future.get();
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();

        // An Exception cause is rethrown as itself; an Error or other Throwable is wrapped in a
        // RuntimeException.
        Throwables.propagateIfInstanceOf(cause, Exception.class);
        throw new RuntimeException("unexpected", cause);
      }
    }

    /**
     * Failed keys are left out of the result. After a timeout or interrupt, only the keys finished
     * so far are returned.
     */
    @Override
    public Map<K, V> loadAll(final Iterable<? extends K> keys) throws Exception {
      // A concurrent map, because callbacks may run on several threads at once.
      final Map<K, V> results = new MapMaker().makeMap();

      // We rely on all of the futures being invoked before
      // we exit this function (regardless of success or failure)
      // as well as ensuring all operations have completed.
      final AtomicInteger toDoCount = new AtomicInteger(1);
      // The count starts at 1 so the latch cannot open mid-submission. With no keys it drops from
      // 1 to 0 and an empty map returns at once.
      final CountDownLatch latch = new CountDownLatch(1);

      for (final K key : keys) {
        toDoCount.incrementAndGet();
        final Map<K, V> resultsRef = results;
        Futures.addCallback(asyncFunction.apply(key), new FutureCallback<V>() {

          @Override
          public void onSuccess(V result) {
            resultsRef.put(key, result);
            notifyDone();
          }

          @Override
          public void onFailure(Throwable t) {
            notifyDone();
          }

          private void notifyDone() {
            if (toDoCount.decrementAndGet() == 0) {
              latch.countDown();
            }
          }
        });
      }

      if (toDoCount.decrementAndGet() == 0) {
        latch.countDown();
      }

      try {
        if (timeout < 0 || unit == null) {
          latch.await();
          return results;
        }

        if (latch.await(timeout, unit)) {
          return results;
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag and returns partial results instead of failing the load.
        Thread.currentThread().interrupt();
      }

      // A copy, because callbacks still running may keep writing to results.
      return ImmutableMap.copyOf(results);
    }
  }
}
