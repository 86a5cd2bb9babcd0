/*
 * Stand-in for the IntelliJ platform's com.intellij.util.ui.UIUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.ui;

import javax.swing.JComponent;

/** Swing helpers. */
public final class UIUtil {
  private UIUtil() {
  }

  public static void putClientProperty(JComponent component, Object key, Object value) {
    component.putClientProperty(key, value);
  }
}
