package com.zalviren.tir;

/**
 * Signals that no test could be made from a TIR test, e.g. because a class that the TIR names
 * cannot be loaded from the class path of the code under test.
 */
public class TirGenerationException extends Exception {

  public TirGenerationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
