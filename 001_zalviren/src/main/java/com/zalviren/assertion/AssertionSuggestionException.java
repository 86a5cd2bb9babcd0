package com.zalviren.assertion;

/** Checked failure of an assertion-suggestion run: the step that failed and, if any, its cause. */
public class AssertionSuggestionException extends Exception {

  public AssertionSuggestionException(String message) {
    super(message);
  }

  public AssertionSuggestionException(String message, Throwable cause) {
    super(message, cause);
  }
}
