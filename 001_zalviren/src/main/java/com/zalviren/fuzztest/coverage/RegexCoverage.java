/*
 * Accumulates the regex input strings recorded during execution and reports a result as new when
 * it carries any string not seen yet.
 */
package com.zalviren.fuzztest.coverage;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.engine.ExecutionResult;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class RegexCoverage implements TirEvaluator {

  static {
    LogSupport.getLogger(RegexCoverage.class);
  }

  private final Set<CharSequence> values;

  public RegexCoverage() {
    this.values = new LinkedHashSet<>();
  }

  @Override
  public final boolean isNew(ExecutionResult result) {
    if (result.recordedValues == null) {
      return false;
    } else  {
      // containsAll is true for an empty collection, so a result with no regex inputs is never
      // new; with {a, b} seen, inputs [b, c] are new because c is missing.
      return !values.containsAll(result.recordedValues.regexInputValues);
    }
  }

  @Override
  public boolean isEmpty() {
    return values.isEmpty();
  }

  @Override
  public final void record(ExecutionResult result) {
    if (result.recordedValues == null) {
      return;
    }
    values.addAll(result.recordedValues.regexInputValues);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RegexCoverage{");
    sb.append(values.stream().map(CharSequence::toString).collect(Collectors.joining(", ")));
    sb.append('}');
    return sb.toString();
  }

}
