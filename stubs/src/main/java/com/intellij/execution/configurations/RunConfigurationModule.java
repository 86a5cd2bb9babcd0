/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.RunConfigurationModule (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

/** The module a run configuration runs in. */
public class RunConfigurationModule {
  private final Project project;
  private Module module;

  public RunConfigurationModule(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  public Module getModule() {
    return module;
  }

  public void setModule(Module module) {
    this.module = module;
  }

  public String getModuleName() {
    return module == null ? "" : module.getName();
  }
}
