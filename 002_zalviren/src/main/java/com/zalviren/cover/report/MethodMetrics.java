package com.zalviren.cover.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zalviren.cover.commons.reflect.Member;

import java.util.List;

/**
 * The outcome of a run for one method under test: its testability and reason codes, the counts of
 * its tests and warnings, and its source lines.
 */
public class MethodMetrics {
  /** Written as the key of the report's method entries (its method id), not in the entry. */
  @JsonIgnore public final Member Method;
  public final String Testability;
  public final String Reason;
  public final List<CodeMetrics> TestReasons;
  public final long CompleteTests;
  public final long PartialTests;
  public final List<CodeMetrics> Warnings;
  /** The method's source lines; null when none were recorded. */
  public final List<Integer> Lines;

  public MethodMetrics(Member method, String testability, String reason,
      List<CodeMetrics> testReasons, long completeTests, long partialTests,
      List<CodeMetrics> warnings, List<Integer> lines) {
    Method = method;
    Testability = testability;
    Reason = reason;
    TestReasons = testReasons;
    CompleteTests = completeTests;
    PartialTests = partialTests;
    Warnings = warnings;
    Lines = lines;
  }
}
