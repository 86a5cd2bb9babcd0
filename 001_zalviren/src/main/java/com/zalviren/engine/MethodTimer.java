package com.zalviren.engine;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

import com.zalviren.cover.commons.timing.Stopwatch;
import com.zalviren.cover.logging.LogSupport;

import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Wraps the stopwatch and supplies a time units method as an explicit overload.
 *
 * <p>Each instance can also be referenced from a registry by looking up the key
 * supplied to the constructor.
 */
public class MethodTimer implements Stopwatch {
  private static final Logger log = LogSupport.getLogger(MethodTimer.class);

  /**
   * One timer per key for the whole JVM, and entries are never removed. ConcurrentHashMap keeps
   * creation race-free.
   */
  private static final Map<String, MethodTimer> timers = new ConcurrentHashMap<>();

  public static MethodTimer getOrCreate(String key) {
    return timers.computeIfAbsent(key, MethodTimer::new);
  }

  private final StopWatch stopWatch;
  private final LongSummaryStatistics stats = new LongSummaryStatistics();
  private long firstMillis = 0;
  
  private MethodTimer(String name) {
    stopWatch = new StopWatch(name);
  }

  public final long getCount() {
    return stats.getCount();
  }

  public final long getMaxMillis() {
    // With no readings, LongSummaryStatistics reports Long.MIN_VALUE as the max, which converts to
    // a large negative value.
    return NANOSECONDS.toMillis(stats.getMax());
  }

  public final long getAverageMillis() {
    // Truncated twice: first to whole nanoseconds, then to milliseconds. Readings of 1.5 ms and 2
    // ms average to 1 ms.
    return NANOSECONDS.toMillis((long) stats.getAverage());
  }

  public final long getTotalMillis() {
    return NANOSECONDS.toMillis(stats.getSum());
  }

  /**
   * Starts the stopwatch. Can be called multiple times for recursive methods.
   */
  @Override
  @SuppressWarnings({
    "PMD.AvoidCatchingGenericException",
    "PMD.AvoidPrintStackTrace",
    "CatchAndPrintStackTrace",
  })
  public final void start() {
    try {
      // On a nested call the inner start throws IllegalStateException, which is ignored. The first
      // pause then records from the outer start and resets the watch, and the outer pause fails
      // and is ignored.
      stopWatch.start();
    } catch (IllegalStateException e) {
      stopWatch.getMessage();
    }
  }

  /**
   * Stops the stopwatch. Can be called multiple times for recursive methods.
   */
  @Override
  @SuppressWarnings({
    "PMD.AvoidCatchingGenericException",
    "PMD.AvoidPrintStackTrace",
    "CatchAndPrintStackTrace",
  })
  public final void pause() {
    try {
      stopWatch.stop();
      // The reading is recorded in nanoseconds. reset readies the watch for the next start.
      record(stopWatch.getNanoTime());
      stopWatch.reset();
    } catch (IllegalStateException e) {
      stopWatch.getMessage();
    }
  }
  
  @Override
  public final long getElapsedNanos() {
    // Sum of all recorded readings, not the time since start.
    return stats.getSum();
  }
  
  public final void timeRunnable(Runnable runnable) {
    start();
    try {
      runnable.run();
    } finally {
      pause();
    }
  }
  
  /**
   * pause runs in finally, so a throwing supplier is still recorded.
   */
  public final <T> T timeSupplier(Supplier<T> supplier) {
    start();
    try {
      return supplier.get();
    } finally {
      pause();
    }
  }
  
  /**
   * record a reading.
   *
   * @param nanoTime the elapsed timed to record.
   */
  public final void record(long nanoTime) {
    if (stats.getCount() == 0) {
      // Only the first reading sets firstMillis. 2_500_000 ns gives 2, since integer division
      // truncates.
      firstMillis = nanoTime / 1_000_000;
    }
    
    stats.accept(nanoTime);
  }

  @Override
  public String toString() {
    return String.format(
      "%1$,8dms agg %2$,8dms 1st %3$,8dms avg %4$,8dx %5$s",
      getTotalMillis(),
      firstMillis,
      getAverageMillis(),
      stats.getCount(),
      stopWatch.getMessage());
  }

}
