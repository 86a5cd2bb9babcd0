package com.zalviren.cover.logging;

/** A class whose {@link #toString()} always throws. */
public final class ToStringUnsupported {
  @Override
  public final String toString() {
    // Throwing null raises a NullPointerException, so callers always see that exception type.
    throw null;
  }
}
