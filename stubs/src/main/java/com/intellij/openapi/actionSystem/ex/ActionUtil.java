/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.ex.ActionUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

/** Action helpers. */
public final class ActionUtil {
  private ActionUtil() {
  }

  /** Computes under read access while a modal progress is shown. */
  public static <T> T underModalProgress(Project project, String title, Computable<T> computation) {
    return ApplicationManager.getApplication().runReadAction(computation);
  }
}
