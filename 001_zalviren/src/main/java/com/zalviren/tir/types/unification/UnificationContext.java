package com.zalviren.tir.types.unification;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * What a {@link Unifier} may look up: the classes that implement a named type, tried when a
 * variable's choice does not meet the variable's bounds.
 */
public final class UnificationContext {
  private final Function<String, Stream<Class<?>>> typeLookup;

  private UnificationContext(Function<String, Stream<Class<?>>> typeLookup) {
    this.typeLookup = typeLookup;
  }

  /** A context that knows no implementations. */
  public static UnificationContext create() {
    return new UnificationContext(name -> Stream.empty());
  }

  public static UnificationContext create(Function<String, Stream<Class<?>>> typeLookup) {
    return new UnificationContext(typeLookup);
  }

  Function<String, Stream<Class<?>>> getTypeLookup() {
    return typeLookup;
  }
}
