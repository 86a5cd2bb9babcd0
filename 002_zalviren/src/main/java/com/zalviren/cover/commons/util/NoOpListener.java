package com.zalviren.cover.commons.util;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.testrun.TestRunner;
import com.zalviren.cover.testrun.TestSandbox;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * No-op implementation of a TestRunner/Listener that does not do anything.
 */
public class NoOpListener implements TestRunner {

  /**
   * Implementation of a "memoizing" supplier which computes the delegate's value on the
   * first call to get() and returns the cached result afterwards. A failed computation
   * is not cached.
   *
   * @param <T> return type of the supplier
   */
  public static final class MemoizingSupplier<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private final AtomicReference<CompletableFuture<T>> cache = new AtomicReference<>(null);

    public MemoizingSupplier(Supplier<T> supplier) {
      this.supplier = supplier;
    }

    /**
     * The thread whose compareAndSet wins runs the delegate; every other caller blocks on that
     * thread's future.
     */
    @Override
    public final T get() {
      CompletableFuture<T> assignedFuture = new CompletableFuture<>();
      if (cache.compareAndSet(null, assignedFuture)) {
        T value;
        try {
          value = supplier.get();
        } catch (Exception exception) {
          // Clearing the cache lets the next call run the delegate again.
          cache.compareAndSet(assignedFuture, null);
          // Callers already waiting on this future see the failure as an ExecutionException, which
          // becomes an AssertionError below.
          assignedFuture.completeExceptionally(exception);
          throw exception;
        }
        assignedFuture.complete(value);
        return value;
      }
      try {
        CompletableFuture<T> existing = cache.get();
        if (existing == null) {
          // The running computation failed and was cleared; try again as a fresh call.
          return get();
        }
        return existing.get();
      } catch (InterruptedException | ExecutionException e) {
        throw new AssertionError("Failed to get value from delegated supplier", e);
      }
    }
  }

  /**
   * Each call wraps the supplier in a new, independent cache.
   */
  public static <T> MemoizingSupplier<T> memoize(Supplier<T> supplier) {
    return new MemoizingSupplier<>(supplier);
  }

  /**
   * Much like a {@link Supplier} but allows defining a corresponding {@link Runnable}
   * so that it can be used as a resource in a try-with-resources block.
   *
   * @param <T> the supplied item type
   */
  public static final class ScopedSupplier<T> implements AutoCloseable, Supplier<T> {

    private final Supplier<T> supplier;
    private final Runnable onClose;

    public ScopedSupplier(Supplier<T> supplier, Runnable onClose) {
      this.supplier = supplier;
      this.onClose = onClose;
    }

    @Override
    public final T get() {
      return supplier.get();
    }

    @Override
    public final void close() {
      // Runs on every close call; try-with-resources calls it once, even when the block throws.
      onClose.run();
    }
  }

  /**
   * Does nothing, whatever the arguments.
   */
  @Override
  public void run(
      ClassUnderTest classUnderTest, String cutLabel, Path jarPath, TestSandbox immutableTestSandbox) {
    // NOOP
  }
}
