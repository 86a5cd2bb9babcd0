/*
 * Stand-in for the IntelliJ platform's com.intellij.notification.NotificationGroup (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.notification;

/** A group of notifications registered in plugin.xml. */
public class NotificationGroup {
  private final String id;
  private final NotificationType type;

  public NotificationGroup(String id, NotificationType type) {
    this.id = id;
    this.type = type;
  }

  public String getDisplayId() {
    return id;
  }

  public NotificationType getType() {
    return type;
  }

  public Notification createNotification(String content, NotificationType type) {
    return new Notification(id, content, type);
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(id, title, content, type);
  }
}
