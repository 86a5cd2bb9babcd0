/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.engine.JVMName (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger.engine;

/** A JVM name that a debug process may be needed to work out. */
public interface JVMName {
  String getName(DebugProcessImpl process) throws com.intellij.debugger.engine.evaluation.EvaluateException;

  String getDisplayName(DebugProcessImpl process);
}
