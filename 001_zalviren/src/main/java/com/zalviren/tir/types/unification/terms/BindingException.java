package com.zalviren.tir.types.unification.terms;

/**
 * Thrown when the bindings found by unification do not form a substitution: a variable is bound
 * twice, or its image names a variable that is itself bound.
 */
@SuppressWarnings("serial")
public class BindingException extends Exception {
  public BindingException(String message) {
    super(message);
  }
}
