/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.startup.StartupActivity (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

/** Work the host runs when a project has been opened. */
public interface StartupActivity {
  void runActivity(Project project);

  /** Runs even while indexes are being built. */
  interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
  }

  /** Runs on a pooled thread. */
  interface Background extends StartupActivity, com.intellij.openapi.project.DumbAware {
  }
}
