/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.command.CommandProcessor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

/** Runs commands (undoable units of change). */
public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(Project project, Runnable command, String name, Object groupId) {
    command.run();
  }
}
