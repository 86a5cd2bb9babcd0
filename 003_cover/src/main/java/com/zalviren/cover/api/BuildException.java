package com.zalviren.cover.api;

/**
 * The project cannot be prepared for analysis.
 */
public class BuildException extends Exception {

  private static final long serialVersionUID = 1L;

  public BuildException(String message) {
    super(message);
  }

  public BuildException(String message, Throwable cause) {
    super(message, cause);
  }
}
