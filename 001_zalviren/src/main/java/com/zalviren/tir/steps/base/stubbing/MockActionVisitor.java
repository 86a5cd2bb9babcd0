package com.zalviren.tir.steps.base.stubbing;

/** One visit per kind of {@link MockAction}. */
public interface MockActionVisitor<T> {
  T visit(AnswerAction action);

  T visit(ThrowAction action);

  T visit(ReturnValueAction action);

  T visit(DoNothingAction action);

  T visit(UnsupportedAction action);
}
