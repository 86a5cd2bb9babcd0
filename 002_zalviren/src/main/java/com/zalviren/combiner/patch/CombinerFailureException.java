package com.zalviren.combiner.patch;

/**
 * The combiner failed to produce the test code for a test file; the plug-in points the user at the
 * support log.
 */
public class CombinerFailureException extends RuntimeException {

  public CombinerFailureException(String message, Throwable cause) {
    super(message, cause);
  }
}
