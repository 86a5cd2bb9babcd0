package com.zalviren.cover.report;

import java.util.List;

/**
 * The outcome of a whole run: the code counts of the methods' testability and reasons, of the
 * tests' reasons and of the validation, the counts of tests, classes and methods, and the warnings.
 */
public class SummaryMetrics {
  public final List<CodeMetrics> Testability;
  public final List<CodeMetrics> MethodReasons;
  public final List<CodeMetrics> TestReasons;
  public final List<CodeMetrics> Validation;
  public final long CompleteTests;
  public final long PartialTests;
  public final long SkeletonTests;
  public final int Classes;
  public final int Methods;
  public final List<CodeMetrics> Warnings;

  public SummaryMetrics(List<CodeMetrics> testability, List<CodeMetrics> methodReasons,
      List<CodeMetrics> testReasons, List<CodeMetrics> validation, long completeTests,
      long partialTests, long skeletonTests, int classes, int methods,
      List<CodeMetrics> warnings) {
    Testability = testability;
    MethodReasons = methodReasons;
    TestReasons = testReasons;
    Validation = validation;
    CompleteTests = completeTests;
    PartialTests = partialTests;
    SkeletonTests = skeletonTests;
    Classes = classes;
    Methods = methods;
    Warnings = warnings;
  }
}
