/*
 * Creates the run state for a Cover run configuration as a modal task that cannot be cancelled,
 * because the third constructor argument is false. compute hands straight off to runCover.
 * runCover first rejects a configuration with no method names: it posts an info notification and
 * returns null. Otherwise it validates the default license and builds a CoverRunProfileState with
 * the application-level telemetry analytics. The task's result is therefore either null or a fresh
 * state.
 */
package com.zalviren.intellij.plugin.runconfigurations;

import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;

import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

/**
 * Modal task that checks the license and creates the run profile state for a Cover run configuration.
 */
final class CoverRunTask extends Task.WithResult<CoverRunProfileState, RuntimeException> {

    private final CoverRunConfiguration configuration;

    public CoverRunTask(CoverRunConfiguration configuration) {
        super(configuration.getProject(), Messages2.RUN_TASK_TITLE, false);
        this.configuration = configuration;
    }

    /**
     * The indicator is made indeterminate because the work below has no measurable steps.
     */
    private CoverRunProfileState runCover(ProgressIndicator indicator) {
        indicator.setText(Messages2.RUN_TASK_PROGRESS_TEXT);
        indicator.setIndeterminate(true);

        // Check if there are any methods specified.
        if (configuration.getMethodNames().isEmpty()) {
            String message = MessageFormat.format(
                    Messages2.NO_METHODS_SELECTED_MESSAGE, configuration.getName());
            configuration.notifier
                    .notifyInfo(Messages2.NO_METHODS_SELECTED_TITLE, message, new NotificationAction[0]);
            // Null tells the caller there is no state to run; no license check happens in this
            // case.
            return null;
        }

        // The try-with-resources closes the license manager after validation, whether validate
        // returns or throws, so it is never left open.
        try (LicenseManager2 licenseManager = TestGenerationSupport.getDefaultLicense()) {
            licenseManager.validate();
            return new CoverRunProfileState(
                    configuration, ApplicationManager.getApplication().getService(TelemetryService.class).getAnalytics());
        }
    }

    @Override
    protected final CoverRunProfileState compute(@NotNull final ProgressIndicator indicator) {
        return runCover(indicator);
    }
}
