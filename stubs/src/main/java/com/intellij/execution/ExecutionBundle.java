/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ExecutionBundle (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import com.intellij.host.HostBundle;

/** The host's run texts. */
public final class ExecutionBundle {
  private ExecutionBundle() {
  }

  public static String message(String key, Object... params) {
    return HostBundle.message(key, params);
  }
}
