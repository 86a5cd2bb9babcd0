/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.runners.ProgramRunner (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.runners;

import com.intellij.execution.configurations.RunProfile;

/** Runs a profile with an executor. */
public interface ProgramRunner<S> {
  boolean canRun(String executorId, RunProfile profile);
}
