/*
 * Tracks which Boolean return values the method under test has produced, so a result counts as new
 * only when it returns true or false not yet seen. Null and non-Boolean return values are ignored
 * by both isNew and record, so at most two entries ever accumulate.
 */
package com.zalviren.fuzztest.coverage;

import com.zalviren.fuzztest.engine.ExecutionResult;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Coverage over the distinct boolean values returned by the method under test.
 */
public final class BooleanReturnCoverage implements TirEvaluator {

  private final Set<Object> seen = new LinkedHashSet<>();

  @Override
  public final boolean isNew(ExecutionResult result) {
    if (!isBooleanResult(result)) {
      return false;
    } else {
      // After recording a result that returned true, a later result returning true is not new,
      // while one returning false is.
      return !this.seen.contains(result.returnValue);
    }
  }

  @Override
  public final boolean isEmpty() {
    return seen.isEmpty();
  }

  @Override
  public final void record(ExecutionResult result) {
    if (result.returnValue == null) {
      return;
    }
    if (isBooleanResult(result)) {
      seen.add(result.returnValue);
    }
  }

  private static boolean isBooleanResult(ExecutionResult result) {
    if (result.returnValue == null) {
      return false;
    } else {
      return result.returnValue instanceof Boolean;
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("BooleanReturnCoverage{");
    sb.append(seen.stream().map(Objects::toString).collect(Collectors.joining(", ")));
    sb.append('}');
    return sb.toString();
  }

}
