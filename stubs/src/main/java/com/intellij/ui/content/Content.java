/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.content.Content (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui.content;

import javax.swing.JComponent;

/** A tab of a tool window. */
public class Content {
  private final JComponent component;
  private final String displayName;
  private boolean closeable = true;

  public Content(JComponent component, String displayName) {
    this.component = component;
    this.displayName = displayName;
  }

  public JComponent getComponent() {
    return component;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setCloseable(boolean closeable) {
    this.closeable = closeable;
  }

  public boolean isCloseable() {
    return closeable;
  }
}
