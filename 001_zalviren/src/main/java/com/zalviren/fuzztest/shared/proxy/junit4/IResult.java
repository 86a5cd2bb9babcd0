package com.zalviren.fuzztest.shared.proxy.junit4;

import java.util.List;

/**
 * A JUnit 4 {@code Result}.
 */
public interface IResult {

  boolean wasSuccessful();

  /**
   * @return one entry per failed test, in the order JUnit recorded them
   */
  List<IFailure> getFailures();
}
