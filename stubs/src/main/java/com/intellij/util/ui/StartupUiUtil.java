/*
 * Stand-in for the IntelliJ platform's com.intellij.util.ui.StartupUiUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.ui;

/** Facts about the look and feel. */
public final class StartupUiUtil {
  private StartupUiUtil() {
  }

  /** Whether the dark theme is on (the system property host.dark). */
  public static boolean isUnderDarcula() {
    return Boolean.getBoolean("host.dark");
  }
}
