package com.zalviren.combiner.patch;

/**
 * The test file has a form the generated tests cannot be inserted into.
 */
public class InsertionNotSupportedException extends RuntimeException {

  public InsertionNotSupportedException(String message) {
    super(message);
  }
}
