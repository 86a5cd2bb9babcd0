/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.ActionGroup (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

/** A group of actions. */
public abstract class ActionGroup extends AnAction {
  private boolean popup;

  protected ActionGroup() {
  }

  protected ActionGroup(String text, boolean popup) {
    super(text);
    this.popup = popup;
  }

  public abstract AnAction[] getChildren(AnActionEvent e);

  public boolean isPopup() {
    return popup;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
