/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.JavaExecutionUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

/** Run configuration helpers. */
public final class JavaExecutionUtil {
  private JavaExecutionUtil() {
  }

  /** Whether the name is one the host generated (not typed by the user). */
  public static boolean isNewName(String name) {
    return name == null || name.startsWith("Unnamed");
  }
}
