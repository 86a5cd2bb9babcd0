/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.DefaultActionGroup (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

/** A group holding a list of actions. */
public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> actions = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(String name, boolean popup) {
    super(name, popup);
  }

  public void add(AnAction action) {
    actions.add(action);
  }

  /** Adds a separator line, with a title when given. */
  public void addSeparator(String title) {
    actions.add(new Separator(title));
  }

  public void addSeparator() {
    addSeparator(null);
  }

  public void addAll(List<? extends AnAction> list) {
    actions.addAll(list);
  }

  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return actions.toArray(new AnAction[0]);
  }

  public int getChildrenCount() {
    return actions.size();
  }
}
