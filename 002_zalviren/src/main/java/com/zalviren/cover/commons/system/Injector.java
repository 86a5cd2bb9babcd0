package com.zalviren.cover.commons.system;

import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.tir.BeanReference;
import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.Supplier;

/**
 * Utility for named injection points in the code, enabled through system properties.
 */
public class Injector {
  /**
   * Creates a builder for an injection point with the given name.
   */
  public static <E extends Throwable> InjectorBuilder<E> builder(String name) {
    return new InjectorBuilder<>(name);
  }

  /**
   * Injector is enabled if a corresponding system property is set to true.
   */
  public static boolean isEnabled(String name) {
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case. An
    // unset property gives false.
    return Boolean.getBoolean("com.zalviren.inject." + name);
  }

  /**
   * Injection point
   * @see #builder
   */
  public static final class InjectionPoint<E extends Throwable> {
    private final String name;
    private final Queue<Supplier<E>> suppliers;

    private InjectionPoint(String name, Queue<Supplier<E>> suppliers) {
      this.name = name;
      this.suppliers = suppliers;
    }

    /**
     * Checks whether injection has been enabled for this point.
     */
    public final void throwIfEnabled() {
      isEnabled(name);
    }
  }

  /**
   * Builds an injection point
   *
   * <p>Fluent builder DSL e.g.
   *
   * <pre>{@code
   * Injector
   *   .builder("SomeExceptionThrown")
   *   .addFailure(() -> someThrowable)
   *   .build();
   * }</pre>
   */
  public static final class InjectorBuilder<E extends Throwable> {
    private final String name;
    /**
     * ArrayDeque rejects null elements, so addFailure(null) throws NullPointerException.
     */
    private final Queue<Supplier<E>> suppliers = new ArrayDeque<>();

    private InjectorBuilder(String name) {
      this.name = name;
    }

    /**
     * Queues a supplier of a throwable.
     */
    public final InjectorBuilder<E> addFailure(Supplier<E> supplier) {
      suppliers.add(supplier);
      return this;
    }

    public final InjectionPoint<E> build() {
      // The builder's queue is passed over without copying, so addFailure calls made after build
      // also reach the built point.
      return new InjectionPoint<>(name, suppliers);
    }

    private static Throwable runNoThrowable(Runnable runnable) {
      runnable.run();
      return null;
    }

    private static Throwable noThrowable() {
      return null;
    }
  }

  /** The calls recorded in this injector */
  public final List<BeanReference> calls = new ArrayList<>();
  /** The results these calls resolve to */
  public final List<BeanReference> results = new ArrayList<>();

  /**
   * Both lists are snapshotted here. Later additions to calls or results do not change the
   * returned attribute, and a null element makes copyOf throw.
   */
  public MockitoAttribute toResult() {
    return
      new MockitoAttribute(
        ImmutableList.copyOf(calls),
        ImmutableList.copyOf(results));
  }
}
