/*
 * Menu action that opens the license info dialog. Its visibility follows the activation flag from
 * the Dialogs startup check.
 */
package com.zalviren.intellij.plugin.license;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

public class OpenLicenseInfoAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    // Despite the variable's name, the entry is enabled and shown exactly when the flag is true,
    // and hidden while it is false, including before the startup check has run.
    boolean hideMenuEntry = Dialogs.getActivationNeeded();
    final Presentation presentation = e.getPresentation();
    presentation.setEnabled(hideMenuEntry);
    presentation.setVisible(hideMenuEntry);
  }

  @Override
  public void actionPerformed(AnActionEvent event) {
    final Project project = event.getProject();
    LicenseInfoDialog.showDialog(project);
  }

  /**
   * Returning true keeps the action usable while the IDE is indexing.
   */
  @Override
  public boolean isDumbAware() {
    return true;
  }
}
