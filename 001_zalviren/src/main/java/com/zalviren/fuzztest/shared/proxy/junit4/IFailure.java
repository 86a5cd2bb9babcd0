package com.zalviren.fuzztest.shared.proxy.junit4;

/**
 * A JUnit 4 {@code Failure}.
 */
public interface IFailure {

  /**
   * @return what the failed test threw
   */
  Throwable getException();
}
