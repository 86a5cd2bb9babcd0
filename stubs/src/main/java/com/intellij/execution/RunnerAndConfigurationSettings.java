/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.RunnerAndConfigurationSettings (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;

/** A run configuration with how the run manager keeps it. */
public interface RunnerAndConfigurationSettings {
  RunConfiguration getConfiguration();

  ConfigurationFactory getFactory();

  String getName();

  void setName(String name);

  boolean isTemporary();

  void setTemporary(boolean temporary);

  void setActivateToolWindowBeforeRun(boolean value);
}
