package com.zalviren.tir.mocking2;

/**
 * {@link StubAction} that represents returning a fixed value regardless
 * of the arguments of the underlying method.
 */
public final class ReturnValueAction<T> implements StubAction<T> {
  /**
   * Not checked for null; passed as-is to thenReturn. VoidStubber rejects this action.
   */
  public final T value;

  public ReturnValueAction(T value) {
    this.value = value;
  }

  @Override
  public final <U> U accept(StubActionVisitor<T, U> v) {
    return v.visitReturn(this);
  }
}
