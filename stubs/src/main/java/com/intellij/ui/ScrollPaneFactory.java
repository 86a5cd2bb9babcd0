/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.ScrollPaneFactory (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JScrollPane;

/** Makes scroll panes. */
public final class ScrollPaneFactory {
  private ScrollPaneFactory() {
  }

  public static JScrollPane createScrollPane(Component view) {
    return new JScrollPane(view);
  }
}
