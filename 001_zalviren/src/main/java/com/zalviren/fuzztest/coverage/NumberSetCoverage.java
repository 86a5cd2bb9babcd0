/*
 * Uses the set of numeric arguments of each call as a coverage key, so a call is new when its
 * numbers form a set different from every set recorded so far.
 */
package com.zalviren.fuzztest.coverage;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.fuzztest.engine.ExecutionResult;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NumberSetCoverage implements TirEvaluator {

  private final Set<Set<Number>> seen = new LinkedHashSet<>();

  @Override
  public final boolean isEmpty() {
    return seen.isEmpty();
  }

  @Override
  public final boolean isNew(ExecutionResult result) {
    // Once four distinct sets are stored, nothing further is new or recorded, which caps this
    // coverage.
    if (seen.size() >= 4) {
      return false;
    } else if (result.arguments == null) {
      return false;
    } else {
      return !this.seen.contains(numericValues(result));
    }
  }

  @Override
  public final void record(ExecutionResult result) {
    if (seen.size() >= 4) {
      return;
    }
    if (result.arguments == null) {
      return;
    }
    seen.add(numericValues(result));
  }

  private static Set<Number> numericValues(ExecutionResult result) {
    // Non-number arguments are dropped: args (1, "a", 2) give {1, 2}, which equals the set from
    // (2, 1). A call with no numbers gives the empty set, which counts as one key.
    return Collections.unmodifiableSet(
        result.arguments.stream()
            .filter(x -> x instanceof Number)
            .map(Number.class::cast)
            .collect(CollectorUtils.toSet()));
  }

}
