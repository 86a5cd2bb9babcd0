package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ExceptionReporter;
import com.zalviren.intellij.plugin.startup.InstallationCheckComponent;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

/**
 * Prompt the user to activate their license on startup when no license
 * has been activated yet and the prompt was not shown before, or when
 * the license has expired.
 */
public class AskUserToActivateLicenseOnStartup implements StartupActivity.Background {
  /**
   * Runs in the background after a project opens. It prompts when the license has expired, and
   * when none is activated only if that prompt was never shown.
   */
  @Override
  public void runActivity(final Project project) {
    // Place the license activation view in the queue to be executed after initial Idea startup
    final Application application = ApplicationManager.getApplication();

    final InstallationCheckComponent.State saveData =
        ApplicationManager.getApplication()
            .getService(InstallationCheckComponent.class)
            .getState();

    // The license manager is closed by try-with-resources on both the success and failure paths.
    try (final LicenseManager2 license =
        TestGenerationSupport.getLicense(
            ApplicationManager.getApplication().getService(TelemetryService.class).getAnalytics())) {
      license.start();
      final LicenseStatus status = license.getStatus();
      final boolean unexpectedAbsence =
          LicenseStatus.ABSENT == status && !saveData.LicenseActivationShown;
      if ((LicenseStatus.EXPIRED == status) || unexpectedAbsence) {
        // The dialog is posted with invokeLater because UI must not be opened from this background
        // activity.
        application.invokeLater(new OpenLicenseActivationRunnable(project));
      }
    } catch (Throwable throwable) {
      ExceptionReporter handler = new ExceptionReporter(project, Messages2.LICENSE_CHECK_ERROR);
      handler.report(throwable);
    }
    // Set even after an exception, so the absent-license prompt is offered at most once.
    saveData.LicenseActivationShown = true;
  }
}
