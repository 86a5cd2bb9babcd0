/*
 * Stand-in for the IntelliJ platform's com.intellij.CommonBundle (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij;

/** Common button texts. */
public final class CommonBundle {
  private CommonBundle() {
  }

  public static String getCloseButtonText() {
    return "Close";
  }

  public static String getOkButtonText() {
    return "OK";
  }

  public static String getCancelButtonText() {
    return "Cancel";
  }
}
