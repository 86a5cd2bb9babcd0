package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A {@code TestExecutionSummary.Failure}.
 */
public interface ITestExecutionSummaryFailure {

  /**
   * @return what the failed test or container threw
   */
  Throwable getException();
}
