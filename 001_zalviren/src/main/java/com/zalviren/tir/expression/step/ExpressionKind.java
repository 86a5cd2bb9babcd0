package com.zalviren.tir.expression.step;

/**
 * A step computed from one value operand: a cast of its operand, a store of its value. Implementors
 * override one of the two accessors, which name the same operand.
 */
public interface ExpressionKind {
  default Step getValue() {
    return getOperand();
  }

  default Step getOperand() {
    return getValue();
  }

  default String formatValue() {
    return getValue().describe();
  }

  default String operandString() {
    return getOperand().describe();
  }
}
