/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.impl;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;

/** The run manager's record of a configuration. */
public class RunnerAndConfigurationSettingsImpl implements RunnerAndConfigurationSettings {
  private final RunConfiguration configuration;
  private final ConfigurationFactory factory;
  private boolean temporary;
  private boolean activateToolWindowBeforeRun = true;
  private boolean editBeforeRun;

  public RunnerAndConfigurationSettingsImpl(RunConfiguration configuration, ConfigurationFactory factory) {
    this.configuration = configuration;
    this.factory = factory;
  }

  @Override
  public RunConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public ConfigurationFactory getFactory() {
    return factory;
  }

  @Override
  public String getName() {
    return configuration.getName();
  }

  @Override
  public void setName(String name) {
    configuration.setName(name);
  }

  @Override
  public boolean isTemporary() {
    return temporary;
  }

  @Override
  public void setTemporary(boolean temporary) {
    this.temporary = temporary;
  }

  @Override
  public void setActivateToolWindowBeforeRun(boolean value) {
    activateToolWindowBeforeRun = value;
  }

  public boolean isActivateToolWindowBeforeRun() {
    return activateToolWindowBeforeRun;
  }

  public boolean isEditBeforeRun() {
    return editBeforeRun;
  }

  public void setEditBeforeRun(boolean editBeforeRun) {
    this.editBeforeRun = editBeforeRun;
  }
}
