/*
 * Composes several coverage evaluators into one and forwards each call to the members in the order
 * they were added.
 */
package com.zalviren.fuzztest.coverage;

import com.zalviren.fuzztest.engine.ExecutionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class CombinedCoverage implements TirEvaluator {

  private final List<TirEvaluator> coverages;

  public CombinedCoverage() {
    coverages = new ArrayList<>();
  }

  @Override
  public final boolean isNew(ExecutionResult result) {
    // A result is new if any member finds it new, and evaluation stops at the first such member.
    return coverages.stream().anyMatch(c -> c.isNew(result));
  }

  @Override
  public final boolean isEmpty() {
    // With no members added, this yields true.
    return coverages.stream().allMatch(TirEvaluator::isEmpty);
  }

  @Override
  public final void record(final ExecutionResult result) {
    coverages.forEach(c -> c.record(result));
  }

  /**
   * Adds the evaluator only when choice is true, so callers can register one conditionally in a
   * single call.
   */
  final void add(TirEvaluator coverage, boolean choice) {
    if (choice) {
      coverages.add(coverage);
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CombinedCoverage{");
    sb.append(coverages.stream().map(Object::toString).collect(Collectors.joining(", ")));
    sb.append('}');
    return sb.toString();
  }

}
