/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.AnAction (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** A user action: the host calls {@link #update} before showing it, {@link #actionPerformed} when it is chosen. */
public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();

  protected AnAction() {
  }

  protected AnAction(String text) {
    templatePresentation.setText(text);
  }

  protected AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  protected AnAction(Icon icon) {
    templatePresentation.setIcon(icon);
  }

  public abstract void actionPerformed(AnActionEvent e);

  public void update(AnActionEvent e) {
  }

  public final Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public final String getTemplateText() {
    return templatePresentation.getText();
  }

  public boolean isDumbAware() {
    return this instanceof com.intellij.openapi.project.DumbAware;
  }
}
