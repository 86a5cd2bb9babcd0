/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.content.ContentFactory (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui.content;

import javax.swing.JComponent;

/** Makes tool window tabs. */
public class ContentFactory {
  private static final ContentFactory INSTANCE = new ContentFactory();

  public static ContentFactory getInstance() {
    return INSTANCE;
  }

  public Content createContent(JComponent component, String displayName, boolean isLockable) {
    return new Content(component, displayName);
  }
}
