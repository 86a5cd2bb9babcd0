package com.zalviren.tir.mocking2;

/**
 * {@link ArgumentMatcher} that represents the exact object which is expected
 * to be received by the underlying method.
 */
public final class EqualsMatcher<T> implements ArgumentMatcher<T> {
  /**
   * Passed to the proxy's eq matcher. The constructor does not check for null.
   */
  public final T value;

  public EqualsMatcher(T value) {
    this.value = value;
  }

  @Override
  public final <U> U accept(ArgumentMatcherVisitor<T, U> v) {
    return v.visitEquals(this);
  }
}
