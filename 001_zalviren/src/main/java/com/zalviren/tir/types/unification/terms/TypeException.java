package com.zalviren.tir.types.unification.terms;

/**
 * Thrown when a reflected type cannot be turned into a type term.
 */
@SuppressWarnings("serial")
public class TypeException extends Exception {
  public TypeException(String message) {
    super(message);
  }
}
