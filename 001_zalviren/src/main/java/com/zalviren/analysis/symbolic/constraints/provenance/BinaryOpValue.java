package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.symbolic.opcodes.ArithmeticOp;

import java.util.Arrays;
import java.util.Objects;

/**
 * The result of an arithmetic operation on two values.
 */
public final class BinaryOpValue implements Provenance {
  public final Provenance left;
  public final Provenance right;
  public final ArithmeticOp operator;

  public BinaryOpValue(Provenance left, Provenance right, ArithmeticOp operator) {
    this.left = Objects.requireNonNull(left);
    this.right = Objects.requireNonNull(right);
    this.operator = Objects.requireNonNull(operator);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BinaryOpValue that = (BinaryOpValue) o;
    return left.equals(that.left) && right.equals(that.right) && operator == that.operator;
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right, operator);
  }

  @Override
  public String toString() {
    return "(" + left + " " + operator + " " + right + ")";
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitArithmetic(left, right, operator, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(Arrays.asList(left, right), depth);
  }
}
