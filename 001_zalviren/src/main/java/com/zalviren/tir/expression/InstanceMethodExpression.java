/*
 * An instance method call node: ActStep holds the method, the receiver and the arguments. Its
 * children put the receiver first and then the arguments in order. The string form is the
 * receiver, a dot, the method name and the arguments in parentheses.
 */
package com.zalviren.tir.expression;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;

/** Represents an instance method call. */
public class InstanceMethodExpression extends ActStep implements FieldStep {

  public InstanceMethodExpression(ArgumentFlags method, Step receiver, List<Step> arguments) {
    super(StepKind.instanceMethod, method, receiver, arguments);
  }

  @Override
  public Step[] children() {
    // One extra slot holds the receiver, so two arguments give [receiver, arg0, arg1].
    Step[] result = new Step[arguments.size() + 1];
    int index = 0;
    result[index++] = receiver;
    for (Step argument : arguments) {
      result[index++] = argument;
    }
    return result;
  }

  @Override
  public final void setReceiver(Step newReceiver) {
    super.setReceiver(newReceiver);
  }

  @Override
  public final <T> T accept(TirVisitor<T> v) {
    return v.visit(this);
  }

  @Override
  public final boolean hasSideEffects() {
    // A call counts as free of side effects only when its signature is one of KnownMethods' known
    // methods; any other call is treated as having them.
    return !KnownMethods.isKnownMethod(MethodSignature.fromExecutable(method.getExecutable()));
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append(receiverString());
    result.append('.');
    result.append(method.getName());
    result.append('(');
    result.append(argumentsString());
    result.append(')');
    return result.toString();
  }
}
