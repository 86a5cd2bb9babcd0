package com.zalviren.tir.expression.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;

import java.util.Objects;

/** A spy wrapping an existing instance; it has the instance's type. */
public final class SpyInstanceTerm extends Step implements Targeted {
  private Step target;

  public SpyInstanceTerm(Step target) {
    super(StepKind.spyInstance, target.getType());
    this.target = target;
  }

  @Override
  public final Step getTarget() {
    return this.target;
  }

  @Override
  public final void setTarget(Step target) {
    this.target = target;
  }

  @Override
  public final Step[] children() {
    return new Step[] {this.target};
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && checker.match(this.target, ((SpyInstanceTerm) other).target);
  }

  @Override
  public final int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.target.hashCodeDepth(depth - 1));
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    return result.append("spy(").append(this.target.describe()).append(')').toString();
  }
}
