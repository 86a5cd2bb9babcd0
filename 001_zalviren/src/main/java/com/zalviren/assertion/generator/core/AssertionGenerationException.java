package com.zalviren.assertion.generator.core;

/**
 * Checked failure raised when a value needed for an assertion cannot be read.
 */
public class AssertionGenerationException extends Exception {

  /** Generate an AssertionGenerationException. */
  public AssertionGenerationException() {}

  /**
   * Generate an AssertionGenerationException wrapping an existing throwable.
   *
   * @param e the existing throwable
   */
  public AssertionGenerationException(Throwable e) {
    super(e);
  }
}
