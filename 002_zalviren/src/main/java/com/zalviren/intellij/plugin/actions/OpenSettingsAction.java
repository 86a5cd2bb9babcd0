/*
 * Menu action that opens the IDE settings dialog directly at the CoverSettingsConfigurable page
 * for the event's project.
 */
package com.zalviren.intellij.plugin.actions;

import com.zalviren.intellij.plugin.preferences.CoverSettingsConfigurable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;

public class OpenSettingsAction extends AnAction {

  @Override
  public void actionPerformed(AnActionEvent e) {
    ShowSettingsUtil.getInstance()
        .showSettingsDialog(e.getProject(), CoverSettingsConfigurable.class);
  }
}
