package com.zalviren.cover.commons.adt;

import java.util.Optional;
import java.util.function.Function;

/** Checked casts: the name its callers use for AccessibleClassFilter's cast helpers. */
public final class Casts {

  private Casts() {}

  /** The value as the type, or empty when it is null or not of that type. */
  public static <T> Optional<T> castOptional(Object value, Class<T> type) {
    return AccessibleClassFilter.castOptional(value, type);
  }

  /** {@link #castOptional} as a function, for an Optional's flatMap. */
  public static <T> Function<Object, Optional<T>> caster(Class<T> type) {
    return AccessibleClassFilter.caster(type);
  }
}
