/*
 * Result of evaluating one fact, holding a value, an error or neither, each exposed as an
 * Optional.
 */
package com.zalviren.cover.commons.facts;

import java.util.Optional;

import javax.annotation.Nullable;

public class Outcome<Value> {
  @Nullable private Value value;

  @Nullable private Throwable error;

  public final Optional<Value> getValue() {
    return Optional.ofNullable(value);
  }

  public final Optional<Throwable> getError() {
    return Optional.ofNullable(error);
  }

  @Override
  public String toString() {
    // A value takes precedence over an error when both are set.
    if (value != null) {
      return "has value: " + value;
    } else {
      assert error != null : "error expected non-null";
      return "has error: " + error;
    }
  }
}
