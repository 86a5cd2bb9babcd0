/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.engine.evaluation.EvaluateException (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger.engine.evaluation;

/** Thrown when the debugger cannot work a value out. */
public class EvaluateException extends Exception {
  public EvaluateException(String message) {
    super(message);
  }
}
