/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.JUnitBundle (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import com.intellij.host.HostBundle;

/** The host's JUnit texts. */
public final class JUnitBundle {
  private JUnitBundle() {
  }

  public static String message(String key, Object... params) {
    return HostBundle.message(key, params);
  }
}
