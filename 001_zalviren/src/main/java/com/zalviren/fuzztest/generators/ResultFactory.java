package com.zalviren.fuzztest.generators;

import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.step.Step;

/** How a provider hands a step on as the value of a nested request. */
public enum ResultFactory {
  DEFAULT;

  /** The step as a result of its own: a block holding only the step. */
  public BlockResult wrap(Step step) {
    return BlockResult.ofStep(step);
  }
}
