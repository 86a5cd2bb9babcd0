package com.zalviren.cover.commons.reflect;

/**
 * Unchecked exception for a class, method or field that cannot be loaded or resolved by
 * reflection.
 */
public class ReflectionException extends RuntimeException {
  public ReflectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
