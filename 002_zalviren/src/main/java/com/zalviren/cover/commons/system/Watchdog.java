package com.zalviren.cover.commons.system;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Static access point to an optionally installed {@link WatchdogTimer}.
 */
public abstract class Watchdog {

  /**
   * A shared watchdog used for all threads.
   */
  private static Optional<WatchdogTimer> current = Optional.empty();

  /**
   * Does nothing when no timer is installed.
   */
  public static void extend(Duration newTimeout) {
    current.ifPresent(w -> w.extend(newTimeout));
  }

  public static void cancel() {
    current.ifPresent(WatchdogTimer::stop);
  }

  /**
   * With no timer, the operation runs on the calling thread with no time limit. Errors and
   * unchecked exceptions are rethrown as is, and checked ones are wrapped in RuntimeException.
   */
  public static <R> R runWithin(Duration timeout, Callable<R> operation) {
    WatchdogTimer maybeTimer = current.orElse(null);
    if (maybeTimer != null) {
      return maybeTimer.runWithin(timeout, operation);
    } else {
      // watchdog not installed, just perform the operation
      try {
        // disregard timeout
        return operation.call();
      } catch (Error | RuntimeException e) {
        throw e;
      } catch (Throwable e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static boolean isExpired() {
    // Reports false when no timer is installed.
    return current.map(WatchdogTimer::isExpired).orElse(Boolean.FALSE);
  }

  public static synchronized void install(WatchdogTimer newTimer) {
    // The assert only runs with assertions enabled. Without them, a second install replaces the
    // first timer.
    assert !current.isPresent() : "a WatchdogTimer should only be installed once";
    current = Optional.of(newTimer);
  }

  /** Timer installed into {@link Watchdog} */
  public interface WatchdogTimer {

    void stop();

    void extend(Duration newTimeout);

    <R> R runWithin(Duration timeout, Callable<R> operation);

    boolean isExpired();
  }
}
