package com.zalviren.tir.steps.base.stubbing;

import com.zalviren.tir.expression.step.Step;

/** The stubbed method returns the value of a step. */
public final class ReturnValueAction implements MockAction {
  public final Step value;

  public ReturnValueAction(Step value) {
    this.value = value;
  }

  @Override
  public final <T> T accept(MockActionVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "thenReturn(" + this.value.describe() + ")";
  }
}
