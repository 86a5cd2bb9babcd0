package com.zalviren.cover.api;

/**
 * The coverage of the project cannot be computed.
 */
public class CoverageException extends Exception {

  private static final long serialVersionUID = 1L;

  public CoverageException(String message, Throwable cause) {
    super(message, cause);
  }
}
