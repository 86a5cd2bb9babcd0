package com.zalviren.tir.expression.step.equality;

import com.zalviren.tir.expression.step.Step;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Structural equality of steps: two steps match when their own state is equal and their operands
 * match in turn. Pairs already found to match are remembered, so shared operands are compared once.
 */
public class EqualityChecker {
  private final Map<Step, Step> matched = new IdentityHashMap<>();

  public final boolean match(Step a, Step b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    if (matched.get(a) == b) {
      return true;
    }
    if (a.matches(b, this)) {
      matched.put(a, b);
      return true;
    }
    return false;
  }
}
