/*
 * Immutable holder for the outcome of one fact, either a value or an error, built through the
 * package-private constructors that Fact's setters call; the getters wrap each field in Optional
 * so an unset side reads as empty.
 */
package com.zalviren.cover.commons.i;

import java.util.Optional;

import javax.annotation.Nullable;

public class FactResult<Value> {
  // Only ever one of value or error can be set
  private final @Nullable Value value;
  private final @Nullable Throwable error;

  FactResult(Value value) {
    this.value = value;
    this.error = null;
  }

  FactResult(@Nullable Throwable error) {
    this.value = null;
    this.error = error;
  }

  public final Optional<Value> getValue() {
    return Optional.ofNullable(value);
  }

  public final Optional<Throwable> getError() {
    return Optional.ofNullable(error);
  }

  @Override
  public String toString() {
    if (value != null) {
      return "has value: " + value;
    }
    assert error != null : "error expected non-null";
    return "has error: " + error;
  }
}
