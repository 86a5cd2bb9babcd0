/*
 * Unchecked exception naming the class that failed to load, keeping the cause.
 */
package com.zalviren.cover.commons.reflect;

public final class ClassLoadException extends RuntimeException {
  public ClassLoadException(String className, Throwable e) {
    super("Unable to load class '" + className + "'", e);
  }
}
