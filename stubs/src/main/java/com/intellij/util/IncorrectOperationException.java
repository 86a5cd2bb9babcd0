/*
 * Stand-in for the IntelliJ platform's com.intellij.util.IncorrectOperationException (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util;

/** Thrown when a change to PSI cannot be made. */
public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException() {
  }

  public IncorrectOperationException(String message) {
    super(message);
  }
}
