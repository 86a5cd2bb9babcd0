package com.zalviren.fuzztest.shared.proxy.junit5;

import java.util.List;

/**
 * A JUnit platform {@code TestExecutionSummary}.
 */
public interface ITestExecutionSummary {

  long getTestsFoundCount();

  long getTestsFailedCount();

  long getTotalFailureCount();

  List<ITestExecutionSummaryFailure> getFailures();
}
