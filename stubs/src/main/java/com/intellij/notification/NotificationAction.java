/*
 * Stand-in for the IntelliJ platform's com.intellij.notification.NotificationAction (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

/** An action shown in a notification. */
public abstract class NotificationAction extends DumbAwareAction {
  protected NotificationAction(String text) {
    super(text);
  }

  @Override
  public final void actionPerformed(AnActionEvent e) {
    actionPerformed(e, null);
  }

  public abstract void actionPerformed(AnActionEvent e, Notification notification);

  public static NotificationAction createSimple(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        action.run();
      }
    };
  }
}
