/*
 * Supplies ranked terminal candidates for a step, given its environment and a sized target.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Environment;

import java.util.List;

/** Where a terminal comes from. */
public interface ScopedProvider {
  List<RankedProvider> provide(Step step, Environment environment, SizedSpec target);
}
