/*
 * Activates a license inside a modal background task and then tells the caller the outcome. run
 * starts a license manager and recovers from a verification failure by resetting it. It then takes
 * one of three activation paths, chosen by the chosen edition and the assertions flag, and records
 * the resulting status. onSuccess then calls exactly one of the two callbacks. Any exception
 * thrown in run skips onSuccess and goes to the ModalTask error handling in BackgroundTasks.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.licensing.LicenseVerificationMessage;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ExceptionReporter;
import com.zalviren.intellij.plugin.task.BackgroundTasks;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import javax.annotation.Nullable;

class ActivateLicenseTask extends BackgroundTasks.ModalTask {
  private final String licenseKey;
  private final Consumer<LicenseStatus> statusListener;
  private final Runnable onRestartRequired;
  private final boolean assertions;
  private final String communityKey;

  /**
   * restartRequired and status are written in run and read in onSuccess, which runs only after run
   * has finished without throwing.
   */
  private boolean restartRequired;
  private LicenseStatus status;
  private AnalyticsSink analytics;
  private LicenseActivationDialog.ActivationChoice edition;

  static {
    LogConfig.getLoggerFor(ActivateLicenseTask.class);
  }

  ActivateLicenseTask(
      @Nullable Project project,
      String licenseKey,
      AnalyticsSink analytics,
      Consumer<LicenseStatus> statusListener,
      Runnable onRestartRequired,
      LicenseActivationDialog.ActivationChoice edition,
      ExceptionReporter handler,
      boolean assertions,
      String communityKey) {
    super(project, Messages2.ACTIVATING_LICENSE_TITLE, false, handler);
    this.licenseKey = licenseKey;
    this.analytics = analytics;
    this.statusListener = statusListener;
    this.onRestartRequired = onRestartRequired;
    this.edition = edition;
    this.assertions = assertions;
    this.communityKey = communityKey;
  }

  @Override
  public void run(ProgressIndicator indicator) {
    indicator.setIndeterminate(true);
    indicator.setText(Messages2.ACTIVATING_LICENSE_TEXT);

    // try-with-resources closes the license manager even when activation throws.
    try (final LicenseManager2 license = TestGenerationSupport.getLicense(analytics)) {
      try {
        license.start();
      } catch (BaseException exception) {
        // Only a verification failure is tolerated: the stored license is reset and activation
        // continues. Any other BaseException leaves run and reaches onThrowable.
        if (exception.getBaseMessage() instanceof LicenseVerificationMessage) {
          license.reset();
        } else {
          throw exception;
        }
      }
      // The community edition activates with communityKey and ignores licenseKey and the
      // assertions flag.
      if (edition == LicenseActivationDialog.ActivationChoice.COMMUNITY_EDITION) {
        license.activateCommunity(communityKey);
      } else {
        if (assertions) {
          // Special case for assertion generation.
          if (!GeneratorUtils.isActivated()) {
            // Only this path sets restartRequired, which later routes onSuccess to
            // onRestartRequired instead of the status listener.
            license.activateWithRestart(licenseKey);
            restartRequired = true;
          } else {
            license.reactivate(licenseKey);
          }
        } else {
          // Without assertions, the key is only stored through setLicenseKey and no activation
          // call is made.
          license.setLicenseKey(licenseKey);
        }
      }
      status = license.getStatus();
    }
  }

  @Override
  public void onSuccess() {
    // The two callbacks are exclusive. When a restart is required, the status listener never
    // receives the status.
    if (restartRequired) {
      onRestartRequired.run();
    } else {
      statusListener.accept(status);
    }
  }
}
