/*
 * Stand-in for the IntelliJ platform's com.intellij.notification.Notification (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;

/** A message shown to the user in a balloon and the event log. */
public class Notification {
  private final String groupId;
  private final String title;
  private final String content;
  private final NotificationType type;
  private final List<AnAction> actions = new ArrayList<>();
  private final List<Runnable> whenExpired = new ArrayList<>();
  private NotificationListener listener;
  private boolean expired;

  public Notification(String groupId, String title, String content, NotificationType type) {
    this.groupId = groupId;
    this.title = title;
    this.content = content;
    this.type = type;
  }

  public Notification(String groupId, String content, NotificationType type) {
    this(groupId, "", content, type);
  }

  public String getGroupId() {
    return groupId;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public NotificationType getType() {
    return type;
  }

  public Notification setListener(NotificationListener listener) {
    this.listener = listener;
    return this;
  }

  public NotificationListener getListener() {
    return listener;
  }

  public Notification addAction(AnAction action) {
    actions.add(action);
    return this;
  }

  public List<AnAction> getActions() {
    return actions;
  }

  public void whenExpired(Runnable runnable) {
    whenExpired.add(runnable);
  }

  public void expire() {
    if (!expired) {
      expired = true;
      whenExpired.forEach(Runnable::run);
    }
  }

  public boolean isExpired() {
    return expired;
  }

  public void notify(Project project) {
    Notifications.Bus.notify(this, project);
  }

  @Override
  public String toString() {
    return type + " [" + groupId + "] " + title + ": " + content;
  }
}
