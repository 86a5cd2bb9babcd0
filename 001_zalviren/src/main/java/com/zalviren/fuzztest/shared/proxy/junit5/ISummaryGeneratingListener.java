package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A JUnit platform {@code SummaryGeneratingListener}.
 */
public interface ISummaryGeneratingListener {

  /**
   * @return the summary of the last run the listener saw
   */
  ITestExecutionSummary getSummary();
}
