package com.zalviren.tir.expression.reflection;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;

/** A constructor call made through reflection, for constructors the test cannot call directly. */
public final class ReflectiveConstructorCall extends ActStep {
  public ReflectiveConstructorCall(ArgumentFlags method, List<Step> arguments) {
    super(StepKind.reflectiveConstructor, method, null, arguments);
  }

  @Override
  public final Step[] children() {
    return arguments.toArray(new Step[0]);
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append("reflective new ").append(TypeTerms.getFullName(method.getDeclaringType()));
    return result.append('(').append(argumentsString()).append(')').toString();
  }
}
