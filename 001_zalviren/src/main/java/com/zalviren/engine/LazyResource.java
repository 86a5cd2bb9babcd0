package com.zalviren.engine;

import com.zalviren.cover.commons.function.Memoizer;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.util.Configuration2;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;

/** Lazy resource supplied by given {@code LazyResource::supplier},
 *  computed on demand and memoized for subsequent accesses,
 *  safely (so only the first request computes, others block and wait)
 *  in the face of exceptions and concurrency.
 *
 * <p>A shared, memoized resource can represent,
 *  for which safe laziness
 *  is used for streamlined simultaneous sharing when multiple callers
 *  request the same expensive resource at the same time,
 *  including in the face of concurrency.</p>
 *
 * @param <T> resource's supplied type
 */
class LazyResource<T> implements ReleasableCloseable, Supplier<T> {
  private static final Logger log = LogSupport.getLogger(LazyResource.class);

  private final Supplier<T> supplier;
  /**
   * null means no resource yet. A non-null value is the single memoized supplier that every caller
   * reads.
   */
  private final AtomicReference<Memoizer.MemoizedSupplier<T>>
      cachedValue = new AtomicReference<>(null);

  public LazyResource(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  /** Returns the resource using lazy initialization and memoization,
   *  attempting initialization only once even if the method is called
   *  simultaneously by multiple threads.
   */
  @Override
  public T get() {
    Timer timer = new Timer();
    // Periodically notify the watchdog while the resource is being obtained
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        WatchdogTimer.stop();
      }
    };
    // While get runs, including while waiting on another thread's computation, WatchdogTimer.stop
    // is called every reset period. The timer is cancelled in finally.
    timer.scheduleAtFixedRate(
        task,
        Configuration2.indexQueryWatchdogResetPeriod.toMillis(),
        Configuration2.indexQueryWatchdogResetPeriod.toMillis());

    try {
      while (true) {
        Memoizer.MemoizedSupplier<T> currentValue = cachedValue.get();

        if (currentValue != null) {
          return currentValue.get();
        }

        Memoizer.MemoizedSupplier<T> newResource = Memoizer.memoize(supplier);

        // Only the thread whose compareAndSet wins runs the supplier. The others loop and then
        // read the winner's memoized supplier.
        if (cachedValue.compareAndSet(null, newResource)) {
          try {
            return newResource.get();
          } catch (Exception bad) {
            // The slot is cleared only if it still holds this supplier, so a later get starts over
            // with a fresh supplier.
            cachedValue.compareAndSet(newResource, null);
            throw bad;
          }
        }
      }
    } finally {
      timer.cancel();
    }
  }

  /** Remove from memory cache and call close on any closable values.
   * @return the number of top entries discarded from {@code this}.
   */
  @Override
  public int releaseAll() {
    // Taking the value out atomically makes a concurrent get start a new resource rather than
    // return the one being closed.
    Memoizer.MemoizedSupplier<T> unlockedValue = cachedValue.getAndUpdate(value -> null);

    if (unlockedValue == null) {
      return 0;
    }

    // Close failures are ignored, and the entry counts as released either way.
    T value = unlockedValue.get();
    if (value instanceof Closeable) {
      try {
        ((Closeable) value).close();
      } catch (IOException e) {
        // why are we throwing an exception if we're about to destroy
        // the object anyway?
      }
    }
    return 1;
  }
}
