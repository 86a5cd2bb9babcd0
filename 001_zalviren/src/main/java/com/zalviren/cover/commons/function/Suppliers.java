package com.zalviren.cover.commons.function;

import java.util.function.Supplier;

/** Factories of suppliers; memoize and lazy both give a {@link Memoizer.MemoizedSupplier}. */
public final class Suppliers {

  private Suppliers() {}

  /** A supplier that runs the delegate on first use only and keeps its value. */
  public static <T> Supplier<T> memoize(Supplier<T> supplier) {
    return Memoizer.memoize(supplier);
  }

  /** The same as {@link #memoize(Supplier)}: nothing is computed before the first get(). */
  public static <T> Supplier<T> lazy(Supplier<T> supplier) {
    return Memoizer.memoize(supplier);
  }
}
