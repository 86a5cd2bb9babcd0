/*
 * Stand-in for the IntelliJ platform's com.intellij.notification.NotificationType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.notification;

/** The kind of a notification. */
public enum NotificationType {
  INFORMATION,
  WARNING,
  ERROR
}
