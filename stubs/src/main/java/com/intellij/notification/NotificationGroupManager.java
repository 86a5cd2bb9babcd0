/*
 * Stand-in for the IntelliJ platform's com.intellij.notification.NotificationGroupManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Knows the notification groups the plug-ins registered. */
public class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
  private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

  public static NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  /** The registered group, or null when none has that id. */
  public NotificationGroup getNotificationGroup(String id) {
    return groups.get(id);
  }

  /** The host registers each group that plugin.xml names. */
  public void register(NotificationGroup group) {
    groups.put(group.getDisplayId(), group);
  }
}
