/*
 * Hands out per-kind sequence numbers for steps.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;

import java.util.LinkedHashMap;
import java.util.Map;

public class SequenceCounter {
  // Tracks how many times each step kind has been counted

  private Map<StepKind, Integer> counts;

  public SequenceCounter() {
    this.counts = new LinkedHashMap<>();
  }

  /**
   * The first step of a kind gets 0, the next of that kind gets 1, then 2, with each kind counted
   * separately.
   */
  public int nextCount(Step s) {
    return this.counts.compute(s.getKind(), (k, v) -> {
      if (v == null) {
        return 0;
      } else {
        return v + 1;
      }
    });
  }

  /**
   * Shared instance that numbers every step 0 and keeps no counts.
   */
  public static final SequenceCounter NONE = new SequenceCounter() {
    @Override
    public final int nextCount(Step s) {
      return 0;
    }
  };

}
