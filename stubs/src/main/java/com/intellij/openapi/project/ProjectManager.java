/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.project.ProjectManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.project;

import java.util.ArrayList;
import java.util.List;

/** Knows the open projects. */
public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> open = new ArrayList<>();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public synchronized Project[] getOpenProjects() {
    return open.toArray(new Project[0]);
  }

  /** The host registers each project it opens. */
  public synchronized void projectOpened(Project project) {
    open.add(project);
  }

  public synchronized void projectClosed(Project project) {
    open.remove(project);
  }
}
