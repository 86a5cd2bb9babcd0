/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.project.IndexNotReadyException (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.project;

/** Thrown when an index is asked for while it is being built. */
public class IndexNotReadyException extends RuntimeException {
  public IndexNotReadyException() {
  }
}
