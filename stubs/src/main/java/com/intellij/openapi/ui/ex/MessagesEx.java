/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.ui.ex.MessagesEx (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.ui.ex;

import com.intellij.openapi.project.Project;

/** Message boxes with their parts. */
public class MessagesEx {
  /** A message with its title, for a project. */
  public static class MessageInfo {
    private final Project project;
    private final String message;
    private final String title;

    public MessageInfo(Project project, String message, String title) {
      this.project = project;
      this.message = message;
      this.title = title;
    }

    public String getMessage() {
      return message;
    }

    public String getTitle() {
      return title;
    }

    public void showNow() {
      com.intellij.openapi.ui.Messages.showMessageDialog(null, message, title, null);
    }
  }
}
