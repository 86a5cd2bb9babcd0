/*
 * Unchecked exception for an invalid Tir. The constructor that takes a Tir appends an "Invalid
 * TIR:" line and then a formatted listing of the Tir's steps after the message.
 */
package com.zalviren.tir;

import com.zalviren.util.TirUtils;

/** Signals an invalid {@link Tir}. */
public final class InvalidTirException extends RuntimeException {

  public InvalidTirException(final String errorMessage) {
    super(errorMessage);
  }

  public InvalidTirException(final Tir tir, final String errorMessage) {
    super(errorMessage + "\nInvalid TIR:\n" + TirUtils.formatList(tir.getStepList().getSteps()));
  }

  public InvalidTirException(final String errorMessage, final Throwable cause) {
    super(errorMessage, cause);
  }
}
