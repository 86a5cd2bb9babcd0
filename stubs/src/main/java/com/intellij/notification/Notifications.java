/*
 * Stand-in for the IntelliJ platform's com.intellij.notification.Notifications (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Shows notifications. */
public interface Notifications {
  void notify(Notification notification);

  /** Posts notifications: the host prints each one and keeps it for whoever looks. */
  final class Bus {
    private static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();
    private static final List<Notifications> LISTENERS = new CopyOnWriteArrayList<>();

    private Bus() {
    }

    public static void notify(Notification notification) {
      notify(notification, null);
    }

    public static void notify(Notification notification, Project project) {
      SHOWN.add(notification);
      System.err.println("[notification] " + notification);
      LISTENERS.forEach(l -> l.notify(notification));
    }

    /** The notifications shown so far. */
    public static List<Notification> shown() {
      return SHOWN;
    }

    public static void addListener(Notifications listener) {
      LISTENERS.add(listener);
    }
  }
}
