/*
 * Models a void-typed equality assertion between expected and actual steps, with a message and a
 * negation flag. It prints as assertEquals of the formatted operands, prefixed with "!" when
 * inverted.
 */
package com.zalviren.tir.d.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;

public class AssertEquals extends AssertionStep {

  public AssertEquals(
      final Step expected, final Step actual, final String message, final boolean negated) {
    // The superclass receives actual before expected, the reverse of this constructor's parameter
    // order.
    super(StepKind.assertEquals, TypeTerms.voidType, actual, expected, message, negated);
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    // A leading "!" marks the inverted form of the assertion.
    if (isInverted()) {
      builder.append("!");
    }
    builder.append("assertEquals(");
    builder.append(formatOperands());
    builder.append(")");
    return builder.toString();
  }
}
