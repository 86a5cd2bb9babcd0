package com.zalviren.tir.mocking2;

/**
 * {@link StubAction} that represents ignoring results of the real method.
 */
public final class DoNothingAction<T> implements StubAction<T> {
  /**
   * Stateless; NonVoidStubber maps this to an answer returning null, and VoidStubber maps it to
   * doNothing.
   */
  @Override
  public final <U> U accept(StubActionVisitor<T, U> v) {
    return v.visitDoNothing(this);
  }
}
