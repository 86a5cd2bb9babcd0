package com.zalviren.fuzztest.coverage;

import com.zalviren.cover.service.enumfilter.EnumValueFilter;
import com.zalviren.cover.service.coverage.CoverageTracker;
import com.zalviren.fuzztest.engine.ExecutionResult;
import com.zalviren.fuzztest.generators.NumericValueProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

/**
 * Decides whether an execution result is new with respect to the results
 * recorded so far.
 */
public interface TirEvaluator {

  /**
   * True when this result carries a value not yet recorded. The evaluators here do not record
   * inside isNew.
   */
  boolean isNew(ExecutionResult result);

  boolean isEmpty();

  void record(ExecutionResult result);

  /**
   * Builds the evaluators for one method. Tracker, boolean-return and regex coverage are always
   * used; the two enum evaluators only for static methods; number-set coverage only when
   * hasOnlyNumericArgs accepts the executable.
   */
  static TirEvaluator create(boolean isStatic, ArgumentFlags executable) {
    CombinedCoverage coverage = new CombinedCoverage();
    // always use this one
    coverage.add(new CoverageTracker(), true);
    // always use this one
    coverage.add(new BooleanReturnCoverage(), true);
    // just static methods
    coverage.add(new EnumValueFilter(), isStatic);
    // just static methods
    coverage.add(new EnumArgumentCoverage(executable), isStatic);
    coverage.add(new NumberSetCoverage(), NumericValueProvider.hasOnlyNumericArgs(executable));
    // always use this one
    coverage.add(new RegexCoverage(), true);
    return coverage;
  }

}
