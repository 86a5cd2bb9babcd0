package com.zalviren.assertion.generator.util;

/** Casts that the compiler cannot check. */
public final class Casts {

  private Casts() {}

  /** The value as the type the caller expects; a wrong type fails where the value is used. */
  @SuppressWarnings("unchecked")
  public static <T> T uncheckedCast(Object value) {
    return (T) value;
  }
}
