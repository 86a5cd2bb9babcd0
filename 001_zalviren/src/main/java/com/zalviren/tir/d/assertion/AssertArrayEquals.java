/*
 * Models an array-equality assertion: a void-typed assertion step with expected and actual
 * operands, a message and a negation flag. Construction requires the actual operand to be an array
 * whose element type is a constant type or a boxed type. It prints as assertArrayEquals of the
 * formatted operands, prefixed with "!" when inverted.
 */
package com.zalviren.tir.d.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;

public class AssertArrayEquals extends AssertionStep {

  public AssertArrayEquals(
      final Step expected, final Step actual, final String message, final boolean negated) {
    // The parameters arrive as expected, actual, but the superclass receives actual before
    // expected.
    super(StepKind.assertArrayEquals, TypeTerms.voidType, actual, expected, message, negated);
    assert TypeTerms.isArrayType(actual.getType())
        : "assertArrayEquals needs array type arguements";
    // Only the actual operand's type is inspected; the expected operand's type is not checked
    // here.
    assert TypeTerms.isConstantType(TypeTerms.getElementType(actual.getType()))
            || TypeTerms.isBoxed(TypeTerms.getElementType(actual.getType()))
        : "assertArrayEquals is only defined for immediates and their wrappers";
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
    // An inverted assertion prints with a leading "!".
    if (isInverted()) {
      builder.append("!");
    }
    builder.append("assertArrayEquals(");
    builder.append(formatOperands());
    builder.append(")");
    return builder.toString();
  }
}
