package com.zalviren.tir.steps.base.stubbing;

import com.zalviren.tir.expression.ImmediateExpression;

/** Matches an argument equal to the value of a literal step. */
public final class ValueArgument implements ArgumentMatcher {
  public final ImmediateExpression value;

  public ValueArgument(ImmediateExpression value) {
    this.value = value;
  }

  @Override
  public final <T> T accept(ArgumentMatcherVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "eq(" + this.value.describe() + ")";
  }
}
