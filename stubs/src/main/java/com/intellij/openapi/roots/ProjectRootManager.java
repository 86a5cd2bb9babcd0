/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.ProjectRootManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

/** A project's roots and SDK. */
public abstract class ProjectRootManager {
  public static ProjectRootManager getInstance(Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public abstract ProjectFileIndex getFileIndex();

  public abstract Sdk getProjectSdk();
}
