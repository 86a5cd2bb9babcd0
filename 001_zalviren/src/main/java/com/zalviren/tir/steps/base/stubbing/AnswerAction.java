package com.zalviren.tir.steps.base.stubbing;

import com.zalviren.tir.expression.step.Step;

/**
 * The stubbed method answers by adding the value of a step, as a key, to the key holder of the given
 * class that it receives as an argument.
 */
public final class AnswerAction implements MockAction {
  private final Class<?> key;
  public final Step value;

  public AnswerAction(Class<?> key, Step value) {
    this.key = key;
    this.value = value;
  }

  /** The class of the key holder argument. */
  public final Class<?> getKey() {
    return this.key;
  }

  @Override
  public final <T> T accept(MockActionVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "thenAnswer(" + this.key.getName() + ", " + this.value.describe() + ")";
  }
}
