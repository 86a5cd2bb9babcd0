/*
 * Stand-in for the IntelliJ platform's com.intellij.serviceContainer.AlreadyDisposedException (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.serviceContainer;

/** Thrown when a disposed container is asked for a service. */
public class AlreadyDisposedException extends IllegalStateException {
  public AlreadyDisposedException(String message) {
    super(message);
  }
}
