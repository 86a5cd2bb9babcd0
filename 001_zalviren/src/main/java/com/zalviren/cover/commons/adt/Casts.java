package com.zalviren.cover.commons.adt;

import java.util.Optional;
import java.util.function.Function;

/** Checked casts. */
public final class Casts {

  private Casts() {}

  /** The value as the type, or empty when it is null or not of that type. */
  public static <T> Optional<T> castOptional(Object value, Class<T> type) {
    return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
  }

  /** {@link #castOptional} as a function, for an Optional's flatMap. */
  public static <T> Function<Object, Optional<T>> caster(Class<T> type) {
    return value -> castOptional(value, type);
  }
}
