package com.zalviren.tir.stacktrace;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/**
 * Check whether a TIR expression is relevant to a stack trace frame.
 */
public interface ExpressionPredicate {
  /**
   * @param type Declared type of the expression
   * @param isAccessedViaReflection Whether the expression is accessed via reflection.
   * @return True if the expression is relevant, false otherwise.
   */
  boolean test(TypeDescriptor2 type, boolean isAccessedViaReflection);
}
