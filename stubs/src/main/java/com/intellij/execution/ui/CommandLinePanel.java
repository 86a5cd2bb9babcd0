/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.CommandLinePanel (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import java.awt.Dimension;
import javax.swing.JComponent;

/** Lays out command line fields. */
public final class CommandLinePanel {
  private CommandLinePanel() {
  }

  public static void setMinimumWidth(JComponent component, int width) {
    component.setMinimumSize(new Dimension(width, component.getMinimumSize().height));
  }
}
