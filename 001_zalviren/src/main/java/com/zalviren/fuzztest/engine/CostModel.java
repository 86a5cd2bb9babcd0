package com.zalviren.fuzztest.engine;

import com.zalviren.tir.expression.step.Step;

/**
 * What a step of a test costs: the number of steps its value is built from. ExpandAction takes
 * the cost of an act step as the distinct-object index of the values for the calls it appends.
 */
public interface CostModel {
  int costOf(Step step);
}
