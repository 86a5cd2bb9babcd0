package com.zalviren.cover.commons.system;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * A watchdog timer which can be globally installed.
 * <br>
 * A WatchdogTimer is installed via the {@link WatchdogTimer#install(Watchdog)} method,
 * it may be reset and stopped via {@link WatchdogTimer#reset(Duration)} and
 * {@link WatchdogTimer#stop()} respectively.
 *
 * @see WatchdogTimer#install
 * @see WatchdogTimer.Watchdog
 * @see WatchdogTimer#reset(Duration)
 * @see WatchdogTimer#stop()
 * @see WatchdogTimer#runWithTimeout(Duration, Callable)
 */
public abstract class WatchdogTimer {

  /**
   * Empty until install is called. While empty, every static method is a no-op, returns false, or
   * runs the callable directly.
   */
  private static Optional<Watchdog> installed = Optional.empty();

  /**
   * Resets the timeout for the currently installed watchdog.
   *
   * @param duration the time to wait for before timing out
   */
  public static void reset(Duration duration) {
    installed.ifPresent(watchdog -> watchdog.reset(duration));
  }

  /**
   * Stops the currently installed watchdog without clearing the current
   * installation.
   */
  public static void stop() {
    installed.ifPresent(Watchdog::stop);
  }

  /**
   * Runs the given {@link Callable} through the installed watchdog, or directly
   * when none is installed.
   *
   * @param duration the duration to pass to the watchdog
   * @param callable the {@link Callable} to run
   * @return the result computed by the {@link Callable}
   */
  public static <R> R runWithTimeout(Duration duration, Callable<R> callable) {
    // Without a watchdog, the callable runs on the calling thread with no timeout.
    if (installed.isPresent()) {
      return installed.get().runWithTimeout(duration, callable);
    }
    try {
      return callable.call();
    } catch (Error | RuntimeException rethrow) {
      throw rethrow;
    } catch (Throwable notIncludedCheckedThrowable) {
      throw new RuntimeException(notIncludedCheckedThrowable);
    }
  }

  /**
   * Returns {@code true} if the installed watchdog reports it has expired.
   */
  public static boolean isExpired() {
    return installed.map(watchdog -> watchdog.isExpired()).orElse(false);
  }

  /**
   * Installs the watchdog implementation at most once.
   *
   * @param watchdog the {@link WatchdogTimer.Watchdog} to install
   */
  public static synchronized void install(Watchdog watchdog) {
    // Checked only when assertions are enabled; otherwise a second install silently replaces the
    // first.
    assert !installed.isPresent() : "a WatchdogTimer should only be installed once";
    installed = Optional.of(watchdog);
  }


  public interface Watchdog {
    void stop();

    void reset(Duration duration);

    <R> R runWithTimeout(Duration duration, Callable<R> callable);

    boolean isExpired();
  }
}
