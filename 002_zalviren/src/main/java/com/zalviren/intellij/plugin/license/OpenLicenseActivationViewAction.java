/*
 * Menu action that opens the license activation dialog. It stays hidden in the community edition
 * and is shown only when the startup check in Dialogs has flagged that activation is needed.
 * Because it extends DumbAwareAction, it also stays available while the IDE is indexing.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.intellij.plugin.startup.PluginInfo;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

public class OpenLicenseActivationViewAction extends DumbAwareAction {
  @Override
  public void update(final AnActionEvent e) {
    boolean isCommunity = PluginInfo.isCommunityEdition();
    boolean needsActivating = Dialogs.getActivationNeeded();
    final Presentation presentation = e.getPresentation();
    // Enabled and visible only for a non-community edition with activation needed. For example,
    // the community edition hides the entry even when the flag is true.
    presentation.setEnabledAndVisible(!isCommunity && needsActivating);
  }

  @Override
  public void actionPerformed(final AnActionEvent e) {
    final Project project = e.getProject();
    showActivationDialog(project);
  }

  /**
   * Package-private and static, so other code in the license package can open the dialog without
   * an action event.
   */
  static void showActivationDialog(final Project project) {
    LicenseActivationDialog licenseActivationDialog = new LicenseActivationDialog(project);
    licenseActivationDialog.show();
  }
}
