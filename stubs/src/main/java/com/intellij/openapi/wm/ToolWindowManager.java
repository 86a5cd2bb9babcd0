/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.wm.ToolWindowManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A project's tool windows. */
public class ToolWindowManager {
  private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

  public ToolWindowManager(Project project) {
  }

  public static ToolWindowManager getInstance(Project project) {
    return project.getService(ToolWindowManager.class);
  }

  /** The tool window of that id, or null when none is registered. */
  public ToolWindow getToolWindow(String id) {
    return windows.get(id);
  }

  /** The host registers the tool windows plugin.xml names. */
  public ToolWindow registerToolWindow(String id) {
    return windows.computeIfAbsent(id, ToolWindow::new);
  }

  public void invokeLater(Runnable runnable) {
    ApplicationManager.getApplication().invokeLater(runnable);
  }
}
