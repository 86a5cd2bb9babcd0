/*
 * A constructor call node: ActStep holds the method and the argument list, with no receiver. The
 * children are the arguments in order. The string form is the defining type's full name followed
 * by the arguments in parentheses.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;

/** Represents a constructor call. */
public final class ConstructorExpression extends ActStep {

  public ConstructorExpression(ArgumentFlags method, List<Step> arguments) {
    // A constructor has no receiver object, so null is passed in its place.
    super(StepKind.constructor, method, null, arguments);
  }

  @Override
  public final Step[] children() {
    return arguments.toArray(new Step[arguments.size()]);
  }

  @Override
  public final <T> T accept(TirVisitor<T> v) {
    return v.visit(this);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append(TypeTerms.getFullName(method.getDefiningType()));
    result.append('(');
    result.append(argumentsString());
    result.append(')');
    return result.toString();
  }
}
