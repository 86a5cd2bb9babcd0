package com.zalviren.tir.expression.reflection;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/** A mock of a class the test cannot name, created through reflection. */
public final class ReflectiveMock extends Step {
  public ReflectiveMock(TypeDescriptor2 type) {
    super(StepKind.reflectiveMock, type);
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
    return result.append("reflectiveMock(").append(getType()).append(')').toString();
  }
}
