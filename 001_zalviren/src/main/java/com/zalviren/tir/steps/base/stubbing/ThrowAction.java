package com.zalviren.tir.steps.base.stubbing;

import com.zalviren.tir.expression.step.Step;

/** The stubbed method throws the exception a step holds. */
public final class ThrowAction implements MockAction {
  public final Step value;

  public ThrowAction(Step value) {
    this.value = value;
  }

  @Override
  public final <T> T accept(MockActionVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "thenThrow(" + this.value.describe() + ")";
  }
}
