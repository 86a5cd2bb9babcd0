/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.impl.PrioritizedTask (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger.impl;

/** A debugger task with a priority. */
public interface PrioritizedTask {
  /** Task priorities. */
  enum Priority {
    HIGH,
    NORMAL,
    LOW
  }
}
