/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.RunManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;

/** A project's run configurations. */
public class RunManager {
  private final List<RunnerAndConfigurationSettings> all = new ArrayList<>();
  private RunnerAndConfigurationSettings selected;

  public RunManager(Project project) {
  }

  public static RunManager getInstance(Project project) {
    return project.getService(RunManager.class);
  }

  public RunnerAndConfigurationSettings createConfiguration(RunConfiguration configuration, ConfigurationFactory factory) {
    return new RunnerAndConfigurationSettingsImpl(configuration, factory);
  }

  public synchronized void addConfiguration(RunnerAndConfigurationSettings settings) {
    all.add(settings);
  }

  public synchronized List<RunConfiguration> getAllConfigurationsList() {
    List<RunConfiguration> result = new ArrayList<>();
    all.forEach(s -> result.add(s.getConfiguration()));
    return result;
  }

  public synchronized List<RunnerAndConfigurationSettings> getAllSettings() {
    return new ArrayList<>(all);
  }

  public synchronized void setSelectedConfiguration(RunnerAndConfigurationSettings settings) {
    selected = settings;
  }

  public synchronized RunnerAndConfigurationSettings getSelectedConfiguration() {
    return selected;
  }
}
