/*
 * Stand-in for the IntelliJ platform's com.intellij.diagnostic.MessagePoolListener (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.diagnostic;

/** Told when an error enters the pool. */
public interface MessagePoolListener {
  void newEntryAdded();

  default void poolCleared() {
  }

  default void entryWasRead() {
  }
}
