/*
 * A static method call node with no receiver, so its children are just the arguments. Two checks
 * recognise special calls by declaring type and name: Class.forName, and an enum valueOf whose
 * only parameter is a String. The call is taken to have side effects unless its signature is a
 * known method.
 */
package com.zalviren.tir.expression;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;

/** Represents a static method call. */
public final class StaticMethodExpression extends ActStep {

  public StaticMethodExpression(ArgumentFlags method, List<Step> arguments) {
    super(StepKind.staticMethod, method, null, arguments);
  }

  @Override
  public final Step[] children() {
    return arguments.toArray(new Step[arguments.size()]);
  }

  @Override
  public final <T> T accept(TirVisitor<T> v) {
    return v.visit(this);
  }

  public final boolean isClassForName() {
    // Any forName overload matches, because only the declaring type and the name are checked.
    return TypeTerms.isClassObject(method.getDeclaringType())
        && method.getName().equals("forName");
  }

  // Whether this is an enum's valueOf(String) call.
  public final boolean isStringValueOf() {
    // The descriptor prefix includes the closing parenthesis, so it requires exactly one String
    // parameter. This separates valueOf(String) from valueOf(Class, String).
    return TypeTerms.isEnum(method.getDeclaringType())
        && method.getName().equals("valueOf")
        && method.getAsmDescriptor().startsWith("(Ljava/lang/String;)");
  }

  @Override
  public final boolean hasSideEffects() {
    return !KnownMethods.isKnownMethod(
        MethodSignature.fromExecutable(method.getExecutable()));
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append(method.getDeclaringType());
    result.append('.');
    result.append(method.getName());
    result.append('(');
    result.append(argumentsString());
    result.append(')');
    return result.toString();
  }
}
