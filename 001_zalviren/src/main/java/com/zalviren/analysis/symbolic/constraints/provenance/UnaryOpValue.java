package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.symbolic.opcodes.UnaryOp;

import java.util.Arrays;
import java.util.Objects;

/**
 * The result of a one-operand operation (a negation or a conversion) on a value.
 */
public final class UnaryOpValue implements Provenance {
  public final Provenance operand;
  public final UnaryOp operator;

  public UnaryOpValue(Provenance operand, UnaryOp operator) {
    this.operand = Objects.requireNonNull(operand);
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
    UnaryOpValue that = (UnaryOpValue) o;
    return operand.equals(that.operand) && operator == that.operator;
  }

  @Override
  public int hashCode() {
    return Objects.hash(operand, operator);
  }

  @Override
  public String toString() {
    return operator + "(" + operand + ")";
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitUnaryOp(operand, operator, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(Arrays.asList(operand), depth);
  }
}
