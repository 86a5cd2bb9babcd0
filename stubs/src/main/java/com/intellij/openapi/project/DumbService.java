/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.project.DumbService (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;

/** Runs code once the indexes are ready; this host's indexes are always ready. */
public class DumbService {
  private final Project project;

  public DumbService(Project project) {
    this.project = project;
  }

  public static DumbService getInstance(Project project) {
    return project.getService(DumbService.class);
  }

  public static boolean isDumb(Project project) {
    return getInstance(project).isDumb();
  }

  public boolean isDumb() {
    return false;
  }

  public Project getProject() {
    return project;
  }

  public <T> T runReadActionInSmartMode(Computable<T> computation) {
    return ApplicationManager.getApplication().runReadAction(computation);
  }

  public void runReadActionInSmartMode(Runnable action) {
    ApplicationManager.getApplication().runReadAction(action);
  }

  public void runWhenSmart(Runnable action) {
    action.run();
  }

  public void smartInvokeLater(Runnable action) {
    ApplicationManager.getApplication().invokeLater(action);
  }
}
