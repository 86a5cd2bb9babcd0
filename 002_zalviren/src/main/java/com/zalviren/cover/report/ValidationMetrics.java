package com.zalviren.cover.report;

import java.util.List;

/**
 * The validation part of a structured report: the names of the written tests that failed.
 */
public class ValidationMetrics {
  public final List<String> FailedTests;

  public ValidationMetrics(List<String> failedTests) {
    FailedTests = failedTests;
  }
}
