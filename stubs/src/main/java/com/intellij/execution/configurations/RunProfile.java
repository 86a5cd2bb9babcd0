/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.RunProfile (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import javax.swing.Icon;

/** Something that can be run. */
public interface RunProfile {
  String getName();

  default Icon getIcon() {
    return null;
  }
}
