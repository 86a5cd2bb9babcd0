/*
 * Models an assertion that an invocation throws. The step's type holds the expected exception
 * type, and the invocation is the single child. Matching compares the target through the checker
 * after the base comparison, and hashing adds the target one level deeper. It prints as
 * assertThrows with the type first and the target's description second.
 */
package com.zalviren.tir.d.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

public final class AssertThrows extends Step implements Targeted {

  private Step target;

  /**
   * The invocation is stored as given; no check is made on its kind.
   */
  public AssertThrows(final TypeDescriptor2 type, final Step invocation) {
    super(StepKind.assertException, type);
    this.target = invocation;
  }

  public final Step getTarget() {
    return this.target;
  }

  public final void setTarget(final Step chain) {
    this.target = chain;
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
    // The cast runs only after super.matches succeeds, because && short-circuits.
    if (super.matches(o, checker) && checker.match(this.target, ((AssertThrows) o).target)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCodeDepth(final int depth) {
    // At depth 0 only the base hash counts; deeper calls add the target's hash at one less depth.
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    } else {
      return Objects.hash(super.hashCodeDepth(depth), this.target.hashCodeDepth(depth - 1));
    }
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    builder.append("assertThrows(");
    // The exception type prints before the invocation, for example "assertThrows(E, call)".
    builder.append(getType());
    builder.append(", ");
    builder.append(this.target.describe());
    builder.append(")");
    return builder.toString();
  }
}
