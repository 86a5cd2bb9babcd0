/*
 * Models an instance-of assertion: the target must be an instance of a type, or when negated must
 * not be. The step's own type holds the tested type rather than a result type. The target is the
 * single child. Matching and hashing include the negation flag but never the message. Printing
 * wraps the instanceof test in assertTrue or assertFalse.
 */
package com.zalviren.tir.d.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

public final class AssertInstanceOf extends Step implements Targeted {

  private Step target;
  private String message;

  /**
   * Fixed at construction, while target and message can be replaced through their setters.
   */
  private final boolean negated;

  public AssertInstanceOf(
      final TypeDescriptor2 type,
      final Step invocation,
      final String message,
      final boolean negated) {
    // The type argument becomes the step's type and is what instanceof prints against.
    super(StepKind.assertInstanceOf, type);

    this.target = invocation;
    this.message = message;
    this.negated = negated;
  }

  public final Step getTarget() {
    return this.target;
  }

  public final void setTarget(final Step chain) {
    this.target = chain;
  }

  public final void setMessage(final String message) {
    this.message = message;
  }

  public final String getMessage() {
    return this.message;
  }

  public final boolean isNegated() {
    return this.negated;
  }

  @Override
  public final Step[] children() {
    return new Step[] {this.target};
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
  public final boolean matches(final Object o, final EqualityChecker checker) {
    // The message is not compared, so two assertions that differ only in their message still
    // match.
    if (super.matches(o, checker)
        && checker.match(this.target, ((AssertInstanceOf) o).target)
        && (this.negated == ((AssertInstanceOf) o).negated)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCodeDepth(final int depth) {
    if (depth == 0) {
      // Even at depth 0 the flag is mixed in, so negated and plain forms usually hash differently
      // without looking at the target.
      return Objects.hash(super.hashCodeDepth(depth), this.negated);
    } else {
      return Objects.hash(
          super.hashCodeDepth(depth), this.target.hashCodeDepth(depth - 1), this.negated);
    }
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    // For example, a negated assertion with target x, type T and message m prints "assertFalse(x
    // instanceof T, message: m)"; a null message prints as "null".
    if (this.negated) {
      builder.append("assertFalse(");
    } else {
      builder.append("assertTrue(");
    }
    builder.append(this.target.describe());
    builder.append(" instanceof ");
    builder.append(getType());
    builder.append(", ");
    builder.append("message: ");
    builder.append(this.message);
    builder.append(")");

    return builder.toString();
  }
}
