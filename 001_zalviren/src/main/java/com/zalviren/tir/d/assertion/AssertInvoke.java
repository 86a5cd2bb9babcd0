/*
 * Models a method invocation used inside an assertion, built on ActStep with a receiver and a list
 * of arguments. The children are the receiver followed by the arguments. The call counts as
 * side-effecting unless KnownMethods recognises its signature. validate rejects null arguments.
 * Printing uses the receiver, or the declaring type's full name when there is none.
 */
package com.zalviren.tir.d.assertion;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.KnownMethods;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;
import java.util.Objects;

public final class AssertInvoke extends ActStep implements Targeted, FieldStep {

  public AssertInvoke(
      final ArgumentFlags flags,
      final List<Step> actualArguments,
      final Step receiverObject) {
    super(StepKind.assertInvoke, flags, receiverObject, actualArguments);
  }

  @Override
  public final Step[] children() {
    // There is one slot per argument plus slot 0 for the receiver, which is filled even when the
    // receiver is null. For example, receiver r with arguments a and b gives [r, a, b].
    final Step[] ls = new Step[this.arguments.size() + 1];
    ls[0] = this.receiver;
    // A one-element array serves as the counter because a lambda cannot assign to a local
    // variable.
    final int[] x = {1};
    this.arguments.forEach(t -> ls[x[0]++] = t);
    return ls;
  }

  @Override
  public final void setReceiver(final Step chain) {
    // Only delegates; overriding it here makes it final for this class.
    super.setReceiver(chain);
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean hasSideEffects() {
    // Any method whose signature KnownMethods does not recognise is treated as having side
    // effects.
    if (!KnownMethods.isKnownMethod(MethodSignature.fromExecutable(this.method.getExecutable()))) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final void validate() {
    // Only the arguments are checked; a null receiver is allowed, and toString prints the
    // declaring type in its place.
    if (this.arguments.stream().anyMatch(Objects::isNull)) {
      throw new InvalidTirException("Operand step must not be null in " + describe());
    }
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    // Without a receiver this prints, for example, "pkg.Type.name(args)".
    if (Objects.nonNull(getReceiver())) {
      builder.append(receiverString());
    } else {
      builder.append(TypeTerms.getFullName(getMethod().getDeclaringType()));
    }
    builder.append(".");
    builder.append(getMethod().getName());
    builder.append("(");
    builder.append(argumentsString());
    builder.append(")");
    return builder.toString();
  }
}
