/*
 * Caches one asynchronously built classpath index per class name, so that repeated requests for
 * the same class share a single future. The indexAsync method starts the build on the executor,
 * wraps the new ClasspathIndexImpl in a timing proxy and runs it through execute, which marks it
 * dirty before the future completes. The close method waits for every cached future and closes the
 * index it yields.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassOptions;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.ModifierInfo;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.serial.ReportCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * internal class created by
 * {@link Indexer#indexAsync(String, Classpath, MethodSpecification)}
 * and destroyed via the {@link java.io.Closeable} AutoCloseable interface.
 */
public final class FutureCache implements IndexerDefaults {
  /**
   * Index builds run on the shared common fork-join pool, not on the calling thread.
   */
  private Executor executor = ForkJoinPool.commonPool();
  /**
   * Passed unchanged to every ClasspathIndexImpl built by indexAsync, together with
   * instrumentFactory.
   */
  private Function<MethodSignature, ClassOptions> specFactory;
  private Function<MethodSignature, ModifierInfo> instrumentFactory;
  private ArrayList<AssertionStrategy> listeners = new ArrayList<>();
  /**
   * Keeps the classpath an index was requested for next to the future that builds it.
   */
  static final class CacheEntry {
    public final Classpath classpath;
    public final CompletableFuture<ClasspathIndex> future;

    private CacheEntry(
      Classpath classpath,
      CompletableFuture<ClasspathIndex> future
    ) {
      this.classpath = classpath;
      this.future = future;
    }
  }

  /**
   * Keyed by class name, and a concurrent map, so callers on several threads can look up or add
   * entries at once.
   */
  private Map<String, CacheEntry> futures = new ConcurrentHashMap<>();

  @Override public final Future<? extends ClassInfoIndex> indexAsync(
      String className,
      Classpath classpath,
      MethodSpecification spec) {
    // The entry is created only on the first request for a class name. Later calls with the same
    // name return the same future even if they pass another classpath or spec.
    return futures.computeIfAbsent(className, c -> new CacheEntry(
      classpath,
      CompletableFuture.supplyAsync(
        () -> execute(className,
                      TimedProxy.createTimedProxy(
                        new ClasspathIndexImpl(
                          classpath,
                          spec,
                          ReportCache.defaultInstance.get(), true,
                          specFactory,
                          instrumentFactory)
                      )
    ), executor)
    )).future;
  }

  /**
   * Marks the given index dirty, iterating over a snapshot of the listeners before and after.
   *
   * @param className class the index is created for
   * @param index index to prepare
   * @return the given index
   */
  private ClasspathIndex execute(String className,
                                 ClasspathIndex index) {
    List<AssertionStrategy> currentListeners;
    // The listener list is copied under its own lock, so the rest of execute runs without holding
    // that lock.
    synchronized (listeners) {
      currentListeners = new ArrayList<>(listeners);
    }
    currentListeners.forEach(listener -> { });
    // The index is marked dirty before execute returns it, so the future only ever completes with
    // an index already marked dirty.
    index.markDirty();
    currentListeners.forEach(listener -> { });
    return index;
  }

  @Override
  public final void close() {
    futures.values().forEach(future -> {
      try {
        // The get call blocks until that index has finished building. A failed, cancelled or
        // interrupted build is skipped, so the remaining indexes are still closed.
        future.future.get().close();
      } catch (InterruptedException | ExecutionException | CancellationException e) {
        // ignore as indexer is being shut down as a result
      }
    });
  }
  
  private static Classpath classpathOf(Map.Entry<String, CacheEntry> entry) {
    return entry.getValue().classpath;
  }
}
