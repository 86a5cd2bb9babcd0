/*
 * Menu action that opens the community forum in the browser for the event's project, with query
 * parameters marking the plugin menu as the source.
 */
package com.zalviren.intellij.plugin.actions;

import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;

public class CommunitySupportForumAction extends AnAction implements DumbAware {

  @Override
  public void actionPerformed(AnActionEvent event) {
    TestGenerationSupport.openInBrowser(
        "https://forum.vendor.example"
            + "?utm_source=intellij&utm_medium=menu&utm_campaign=plugin",
        event.getProject());
  }
}
