package com.zalviren.tir.expression.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/** Mocks the static methods of a class; its type is that class. */
public final class MockClassTerm extends Step {
  public MockClassTerm(TypeDescriptor2 type) {
    super(StepKind.mockClass, type);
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
    return result.append("mockStatic(").append(getType()).append(')').toString();
  }
}
