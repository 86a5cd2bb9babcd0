package com.zalviren.combiner.combination;

/**
 * Unchecked, so combination failures pass up without throws clauses.
 */
public class CombinationException extends RuntimeException {

  public CombinationException() {
    super();
  }

  public CombinationException(String message) {
    super(message);
  }

  public CombinationException(Throwable cause) {
    super(cause);
  }

  public CombinationException(String message, Throwable cause) {
    super(message, cause);
  }
}
