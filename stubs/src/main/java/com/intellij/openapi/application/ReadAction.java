/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.application.ReadAction (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

/** Runs code under read access. */
public final class ReadAction {
  private ReadAction() {
  }

  public static void run(Runnable action) {
    ApplicationManager.getApplication().runReadAction(action);
  }

  public static <T> T compute(Computable<T> computation) {
    return ApplicationManager.getApplication().runReadAction(computation);
  }
}
