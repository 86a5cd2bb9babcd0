/*
 * Models a check that one invocation completes without throwing. The step's type is taken from the
 * wrapped invocation, and that invocation is the only child. matches, equals and hashCode are
 * written here without calling the base class, and they compare only the target. hashCodeDepth
 * ignores its depth and returns hashCode.
 */
package com.zalviren.tir.d.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;

import java.util.Objects;

public class AssertDoesNotThrow extends Step implements Targeted {

  private Step target;

  public AssertDoesNotThrow(final Step invocation) {
    // The wrapper carries the invocation's own type, so the call's result type passes through.
    super(StepKind.assertDoesNotThrow, invocation.getType());
    // Only enforced with assertions enabled; setTarget below performs no such check.
    assert invocation instanceof ActStep : "assertDoesNotThrow needs an invocation as argument";
    this.target = invocation;
  }

  public final Step getTarget() {
    return this.target;
  }

  /**
   * The replacement is stored without any kind check.
   */
  public final void setTarget(final Step chain) {
    this.target = chain;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public Step[] children() {
    return new Step[] {this.target};
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean matches(final Object o, final EqualityChecker checker) {
    // super.matches is not consulted, so kind and type are not compared; two wrappers match
    // whenever their targets match under the checker.
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      final AssertDoesNotThrow other = (AssertDoesNotThrow) o;
      return checker.match(this.target, other.target);
    }
  }

  @Override
  public final int hashCodeDepth(final int depth) {
    // Depth is ignored: the hash is the target's full hashCode at any depth, including 0.
    return hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      final AssertDoesNotThrow other = (AssertDoesNotThrow) o;
      // Uses the target's equals rather than a checker, so the result can differ from matches for
      // the same pair.
      return this.target.equals(other.target);
    }
  }

  @Override
  public int hashCode() {
    // Only the target feeds the hash, which keeps it consistent with equals above.
    return Objects.hash(this.target);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    builder.append("AssertDoesNotThrow(");
    builder.append(this.target.describe());
    builder.append(")");
    return builder.toString();
  }
}
