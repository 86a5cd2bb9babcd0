/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.RunProfileState (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ProgramRunner;

/** The state a run starts from; executing it runs it. */
public interface RunProfileState {
  ExecutionResult execute(Executor executor, ProgramRunner<?> runner);
}
