/*
 * A cast node: the target type goes to the Step superclass, and the single operand is kept here
 * and can be replaced later. The operand is the only child, so traversal, structural matching and
 * depth-limited hashing all recurse into it. The string form is the type in parentheses, a space,
 * then the operand in parentheses.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.expression.step.ExpressionKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

/**
 * Cast of an operand expression to a type.
 */
public final class CastExpression2 extends Step implements ExpressionKind {
  private Step operand;

  public CastExpression2(TypeDescriptor2 type, Step operand) {
    super(StepKind.cast, type);
    this.operand = operand;
  }

  /** @return the operand of the cast */
  @Override
  public final Step getOperand() {
    return this.operand;
  }

  /**
   * Replaces the operand of this expression with newOperand.
   */
  public final void setOperand(Step newOperand) {
    this.operand = newOperand;
  }

  @Override
  public final Step[] children() {
    return new Step[] {operand};
  }

  @Override
  public final boolean isAssignable() {
    return false;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final <T> T accept(TirVisitor<T> v) {
    return v.visit(this);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    // The cast is reached only after super.matches succeeds, because && short-circuits.
    return super.matches(other, checker)
        && checker.match(this.operand, ((CastExpression2) other).operand);
  }

  @Override
  public final int hashCodeDepth(int depth) {
    // Depth 0 hashes only this node and stops. Depth 1 adds the operand's depth-0 hash, so each
    // level looks one step deeper into the tree.
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth),
        this.operand.hashCodeDepth(depth - 1));
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append("(");
    result.append(getType().toString());
    result.append(")");
    result.append(" (");
    result.append(operandString());
    result.append(")");
    return result.toString();
  }
}
