package com.zalviren.assertion.generator.util;

import java.util.Optional;
import java.util.function.Function;

/** Casts that the compiler cannot check. */
public final class Casts {

  private Casts() {}

  /** The value as the type the caller expects; a wrong type fails where the value is used. */
  @SuppressWarnings("unchecked")
  public static <T> T uncheckedCast(Object value) {
    return (T) value;
  }

  /** The value as the type, or empty when it is not of the type. */
  public static <T> Optional<T> castOptional(Object value, Class<T> type) {
    return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
  }

  /** {@link #castOptional} as a function, for an Optional's flatMap. */
  public static <T> Function<Object, Optional<T>> caster(Class<T> type) {
    return value -> castOptional(value, type);
  }
}
