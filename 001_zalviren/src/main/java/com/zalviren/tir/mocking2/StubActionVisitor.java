package com.zalviren.tir.mocking2;

/**
 * Abstract Visitor class which can handle all the types of
 * {@link StubAction}.
 */
public interface StubActionVisitor<T, U> {
  /**
   * Each StubAction class calls exactly one of these from accept; a new action kind needs a method
   * here.
   */
  U visitCallRealMethod(CallRealMethodAction<T> action);

  U visitDoNothing(DoNothingAction<T> action);

  U visitReturn(ReturnValueAction<T> action);

  U visitThrow(ThrowAction<T> action);

  U visitAnswer(KeyAnswerAction<T> action);
}
