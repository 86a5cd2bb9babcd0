package com.zalviren.tir.mocking2;

/**
 * {@link StubAction} that represents throwing an exception regardless of the
 * arguments of the underlying method.
 */
public final class ThrowAction<T> implements StubAction<T> {
  /**
   * Typed T, but both stubbers cast it to Throwable, so it must hold one when visited.
   */
  public final T throwable;

  public ThrowAction(T throwable) {
    this.throwable = throwable;
  }

  @Override
  public final <U> U accept(StubActionVisitor<T, U> v) {
    return v.visitThrow(this);
  }
}
