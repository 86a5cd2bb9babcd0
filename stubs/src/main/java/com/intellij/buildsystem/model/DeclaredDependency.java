/*
 * Stand-in for the IntelliJ platform's com.intellij.buildsystem.model.DeclaredDependency (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.buildsystem.model;

import com.intellij.buildsystem.model.unified.UnifiedDependency;

/** A dependency a build file declares. */
public class DeclaredDependency {
  private final UnifiedDependency dependency;

  public DeclaredDependency(UnifiedDependency dependency) {
    this.dependency = dependency;
  }

  public UnifiedDependency getUnifiedDependency() {
    return dependency;
  }
}
