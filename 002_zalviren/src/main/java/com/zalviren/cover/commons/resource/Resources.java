package com.zalviren.cover.commons.resource;

import java.util.function.Supplier;

/**
 * Helpers for resources that are used within a scope and released at its end.
 */
public final class Resources {

  private Resources() {
  }

  /**
   * Supplies a resource within a try-with-resources block and runs the given release action when
   * the block ends.
   */
  public static final class ScopedSupplier<T> implements Supplier<T>, AutoCloseable {

    private final Supplier<T> supplier;

    private final Runnable release;

    public ScopedSupplier(Supplier<T> supplier, Runnable release) {
      this.supplier = supplier;
      this.release = release;
    }

    @Override
    public T get() {
      return supplier.get();
    }

    @Override
    public void close() {
      release.run();
    }
  }
}
