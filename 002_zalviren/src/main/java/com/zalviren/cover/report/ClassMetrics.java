package com.zalviren.cover.report;

import java.util.List;

/**
 * The outcome of a run for one class: the code counts of its methods' testability and reasons and
 * of its tests' reasons, the counts of its tests and its warnings.
 */
public class ClassMetrics {
  public final String Class;
  public final List<CodeMetrics> Testability;
  public final List<CodeMetrics> MethodReasons;
  public final List<CodeMetrics> TestReasons;
  public final long CompleteTests;
  public final long PartialTests;
  public final long Skeletons;
  public final List<CodeMetrics> Warnings;

  public ClassMetrics(String className, List<CodeMetrics> testability,
      List<CodeMetrics> methodReasons, List<CodeMetrics> testReasons, long completeTests,
      long partialTests, long skeletons, List<CodeMetrics> warnings) {
    Class = className;
    Testability = testability;
    MethodReasons = methodReasons;
    TestReasons = testReasons;
    CompleteTests = completeTests;
    PartialTests = partialTests;
    Skeletons = skeletons;
    Warnings = warnings;
  }
}
