/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.module.Module (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;

/** A module of a project: its sources, test sources and class path. */
public interface Module extends ComponentManager {
  String getName();

  Project getProject();

  String getModuleFilePath();

  /** The module's sources, with its test sources when {@code includeTests}. */
  default com.intellij.psi.search.GlobalSearchScope getModuleScope(boolean includeTests) {
    return com.intellij.psi.search.GlobalSearchScope.moduleRuntimeScope(this, includeTests);
  }
}
