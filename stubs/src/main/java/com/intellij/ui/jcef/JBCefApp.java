/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.jcef.JBCefApp (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui.jcef;

/** The embedded browser; this host has none. */
public final class JBCefApp {
  private JBCefApp() {
  }

  public static boolean isSupported() {
    return false;
  }
}
