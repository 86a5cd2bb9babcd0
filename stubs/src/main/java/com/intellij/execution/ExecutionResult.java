/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ExecutionResult (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

/** What a run produced. */
public interface ExecutionResult {
}
