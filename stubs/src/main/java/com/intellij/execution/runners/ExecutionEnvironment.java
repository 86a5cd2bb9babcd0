/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.runners.ExecutionEnvironment (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;

/** Where and how a run happens. */
public class ExecutionEnvironment {
  private final Executor executor;
  private final Project project;
  private final RunProfile profile;

  public ExecutionEnvironment(Executor executor, Project project, RunProfile profile) {
    this.executor = executor;
    this.project = project;
    this.profile = profile;
  }

  public Executor getExecutor() {
    return executor;
  }

  public Project getProject() {
    return project;
  }

  public RunProfile getRunProfile() {
    return profile;
  }
}
