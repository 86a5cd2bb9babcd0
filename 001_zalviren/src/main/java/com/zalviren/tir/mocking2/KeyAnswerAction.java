package com.zalviren.tir.mocking2;

import javax.annotation.Nullable;

/**
 * {@link StubAction} that answers by adding the key to the key list of the
 * key holder passed to the underlying method.
 */
public final class KeyAnswerAction<T> implements StubAction<T> {
  public final T key;

  /**
   * Null is accepted here; NonVoidStubber rejects it with IllegalStateException when it builds the
   * answer.
   */
  @Nullable private Class<?> keyHolderClass;

  public KeyAnswerAction(@Nullable Class<?> keyHolderClass, T key) {
    this.keyHolderClass = keyHolderClass;
    this.key = key;
  }

  @Override
  public final <U> U accept(StubActionVisitor<T, U> v) {
    return v.visitAnswer(this);
  }

  @Nullable
  public final Class<?> getKeyHolderClass() {
    return this.keyHolderClass;
  }
}
