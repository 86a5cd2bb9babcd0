package com.zalviren.cover.commons.function;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Suppliers that compute their value once and hand out the cached result afterwards. */
public final class Memoizer {

  private Memoizer() {}

  /**
   * A supplier which computes the delegate's value on the first call to get() and returns the
   * cached result afterwards (null included). A failed computation is not cached.
   *
   * @param <T> return type of the supplier
   */
  public static final class MemoizedSupplier<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private final AtomicReference<CompletableFuture<T>> cache = new AtomicReference<>(null);

    MemoizedSupplier(Supplier<T> supplier) {
      this.supplier = supplier;
    }

    /**
     * The thread whose compareAndSet wins runs the delegate; every other caller blocks on that
     * thread's future.
     */
    @Override
    public T get() {
      CompletableFuture<T> assignedFuture = new CompletableFuture<>();
      if (cache.compareAndSet(null, assignedFuture)) {
        T value;
        try {
          value = supplier.get();
        } catch (RuntimeException | Error exception) {
          // Clearing the cache lets the next call run the delegate again.
          cache.compareAndSet(assignedFuture, null);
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

  /** Each call wraps the supplier in a new, independent cache. */
  public static <T> MemoizedSupplier<T> memoize(Supplier<T> supplier) {
    return new MemoizedSupplier<>(supplier);
  }
}
