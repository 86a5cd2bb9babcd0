/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.actions.ConfigurationContext (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.actions;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/** Where a run configuration is made from: the element at the caret and its module. */
public class ConfigurationContext {
  private final Project project;
  private final Module module;
  private final PsiElement location;

  public ConfigurationContext(Project project, Module module, PsiElement location) {
    this.project = project;
    this.module = module;
    this.location = location;
  }

  public Project getProject() {
    return project;
  }

  public Module getModule() {
    return module;
  }

  public PsiElement getPsiLocation() {
    return location;
  }
}
