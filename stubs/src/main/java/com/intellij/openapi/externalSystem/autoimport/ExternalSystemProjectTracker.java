/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.externalSystem.autoimport;

import com.intellij.openapi.project.Project;

/** Re-imports a project after its build file changed; this host reads build files when asked. */
public class ExternalSystemProjectTracker {
  private int refreshes;

  public static ExternalSystemProjectTracker getInstance(Project project) {
    return project.getService(ExternalSystemProjectTracker.class);
  }

  public void scheduleProjectRefresh() {
    refreshes++;
  }

  public int getRefreshCount() {
    return refreshes;
  }
}
