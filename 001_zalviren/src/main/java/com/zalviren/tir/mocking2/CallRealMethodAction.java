package com.zalviren.tir.mocking2;

/**
 * {@link StubAction} that represents invoking the real method being stubbed.
 */
public final class CallRealMethodAction<T> implements StubAction<T> {
  /**
   * Stateless; always dispatches to visitCallRealMethod, so all instances behave alike.
   */
  @Override
  public final <U> U accept(StubActionVisitor<T, U> v) {
    return v.visitCallRealMethod(this);
  }
}
