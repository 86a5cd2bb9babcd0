/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.ConfigurationFactory (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

/** Makes run configurations of a type. */
public abstract class ConfigurationFactory {
  private final ConfigurationType type;

  protected ConfigurationFactory(ConfigurationType type) {
    this.type = type;
  }

  public ConfigurationType getType() {
    return type;
  }

  public abstract RunConfiguration createTemplateConfiguration(Project project);

  public RunConfiguration createConfiguration(String name, RunConfiguration template) {
    RunConfiguration c = template.clone();
    c.setName(name);
    return c;
  }

  public String getId() {
    return type.getId();
  }

  public String getName() {
    return type.getDisplayName();
  }
}
