/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.Separator (host program,
 * served by no registry): only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

/** A separator line in a menu, with an optional title. */
public final class Separator extends AnAction {
  public Separator(String title) {
    super(title);
  }

  public String getText() {
    return getTemplateText();
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
