/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.editor.markup.GutterIconRenderer (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;

/** Draws a marker in the editor gutter: its icon, tooltip, click action and popup menu. */
public abstract class GutterIconRenderer {
  public abstract Icon getIcon();

  public String getTooltipText() {
    return null;
  }

  public AnAction getClickAction() {
    return null;
  }

  public ActionGroup getPopupMenuActions() {
    return null;
  }
}
