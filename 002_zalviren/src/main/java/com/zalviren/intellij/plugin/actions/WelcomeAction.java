/*
 * Menu action that records a welcome-screen analytics event naming the place it was invoked from,
 * then shows the welcome dialog for the event's project.
 */
package com.zalviren.intellij.plugin.actions;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.utils.Strings;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.ui.WelcomeDialog;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;

public class WelcomeAction extends AnAction implements DumbAware {

  /**
   * Resolved once per action instance from the application-level telemetry service, so that
   * service must already be available when the action is created.
   */
  private AnalyticsSink analytics =
      ApplicationManager.getApplication()
          .getService(TelemetryService.class)
          .getAnalytics();

  @Override
  public void actionPerformed(AnActionEvent event) {
    analytics.record(
        GeneratorUtils.createMessageFromPairs(
            "Welcome Screen Opened", "initiator", Strings.splitCamelCase(event.getPlace())));
    WelcomeDialog.show(event.getProject());
  }
}
