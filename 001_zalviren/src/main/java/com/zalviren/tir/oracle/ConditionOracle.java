package com.zalviren.tir.oracle;

import com.zalviren.tir.expression.constraint.ast.Condition;

/** Answers whether a condition holds. */
public interface ConditionOracle {

  /**
   * Whether the condition holds; {@code val} is the answer when it cannot be decided.
   */
  boolean evaluate(Condition fact, boolean val);
}
