/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.progress.ProcessCanceledException (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.progress;

/** Thrown when a task's progress was cancelled. */
public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    super(cause);
  }
}
