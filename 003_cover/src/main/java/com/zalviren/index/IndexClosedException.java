package com.zalviren.index;

/**
 * The index was closed before its update completed.
 */
public class IndexClosedException extends Exception {

  private static final long serialVersionUID = 1L;

  public IndexClosedException(String message) {
    super(message);
  }
}
