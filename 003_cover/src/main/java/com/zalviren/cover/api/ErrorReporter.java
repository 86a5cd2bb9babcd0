package com.zalviren.cover.api;

import com.zalviren.cover.results.TestClassResult;

/**
 * Receives what a generation or combination task reports: warnings, errors and the result of each
 * test class.
 */
public interface ErrorReporter {

  void reportWarning(String title, String content);

  void reportError(String title, String message);

  /**
   * One combined test, successful or not ({@link TestClassResult#getError()}).
   */
  void reportResult(TestClassResult result);
}
