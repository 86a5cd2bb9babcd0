/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.Executor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

/** How a configuration is run (run, debug). */
public class Executor {
  private final String id;

  public Executor(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
