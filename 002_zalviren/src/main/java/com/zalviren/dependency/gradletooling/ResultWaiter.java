/*
 * Lets a caller block on an asynchronous Gradle run with a timeout, then rethrow any failure that
 * was reported. onComplete and onFailure each release the permit that awaitCompletion waits for.
 * rethrowFailure is meaningful only after awaitCompletion has returned true.
 */
package com.zalviren.dependency.gradletooling;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.gradle.tooling.GradleConnectionException;
import org.gradle.tooling.ResultHandler;

final class ResultWaiter implements ResultHandler<Object> {
  /**
   * Starts with no permits, so awaitCompletion blocks until a callback releases one.
   */
  private final Semaphore completion = new Semaphore(0);
  /**
   * Atomic because the callback thread may write it while the waiting thread reads it.
   */
  private final AtomicReference<GradleConnectionException> failure =
      new AtomicReference<>();

  @Override
  public final void onFailure(GradleConnectionException failure) {
    this.failure.set(failure);
    completion.release();
  }

  public final boolean awaitCompletion(Duration timeout) {
    try {
      // Only whole seconds count, so zero, negative and sub-second durations all wait effectively
      // forever.
      long duration = timeout.getSeconds() <= 0 ? Long.MAX_VALUE : timeout.getSeconds();
      return completion.tryAcquire(duration, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // An interrupt escapes as the checked InterruptedException, even though this method does not
      // declare it.
      throw sneakyThrow(e);
    }
  }

  public final void rethrowFailure() {
    if (failure.get() != null) {
      throw failure.get();
    }
  }

  @Override
  public final void onComplete(Object result) {
    completion.release();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
