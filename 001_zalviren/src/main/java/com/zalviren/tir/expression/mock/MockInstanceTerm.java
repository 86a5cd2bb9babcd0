package com.zalviren.tir.expression.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/** A new mock instance of a type. */
public final class MockInstanceTerm extends Step {
  public MockInstanceTerm(TypeDescriptor2 type) {
    super(StepKind.mockInstance, type);
  }

  @Override
  public final Step[] children() {
    return new Step[0];
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    return result.append("mock(").append(getType()).append(')').toString();
  }
}
