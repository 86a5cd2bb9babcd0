/*
 * Maps a stub action to a MockitoProxy do-style stubber for void methods. Throw, do nothing and
 * call real method are supported, while returning a value or a key answer throws
 * UnsupportedOperationException.
 */
package com.zalviren.tir.mocking2;

import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;

/** Handle void methods. */
public final class VoidStubber implements StubActionVisitor<Object, Object> {
  private final MockitoProxy proxy;

  public VoidStubber(MockitoProxy proxy) {
    this.proxy = proxy;
  }

  @Override
  public final Object visitAnswer(KeyAnswerAction<Object> action) {
    throw new UnsupportedOperationException(
        "Reflective visitor: mocking a void method to return an answer is not supported yet");
  }

  @Override
  public final Object visitThrow(ThrowAction<Object> action) {
    // The throwable is cast when the stub is built, so a value that is not a Throwable fails with
    // ClassCastException.
    return proxy.doThrow((Throwable) action.throwable);
  }

  @Override
  public final Object visitReturn(ReturnValueAction<Object> action) {
    throw new UnsupportedOperationException(
        "Reflective visitor: mocking a method to return a value is not supported yet");
  }

  @Override
  public final Object visitDoNothing(DoNothingAction<Object> action) {
    return this.proxy.doNothing();
  }

  @Override
  public final Object visitCallRealMethod(CallRealMethodAction<Object> action) {
    return this.proxy.doCallRealMethod();
  }
}
