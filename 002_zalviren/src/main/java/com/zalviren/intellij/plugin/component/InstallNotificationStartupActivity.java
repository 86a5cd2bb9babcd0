/*
 * Decides, each time a project opens, whether to show the welcome dialog or the what's-new page,
 * then records the running plugin version. The startup hook hands the work to
 * ToolWindowManager.invokeLater. The deferred block reads the application-level
 * InstallationCheckComponent state, picks at most one of the two screens and updates that shared
 * state, so later openings compare against it.
 */
package com.zalviren.intellij.plugin.component;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.intellij.plugin.actions.WhatsNewAction;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.startup.InstallationCheckComponent;
import com.zalviren.intellij.plugin.startup.PluginInfo;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.ui.WelcomeDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.wm.ToolWindowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallNotificationStartupActivity implements StartupActivity.DumbAware {
    static private final Logger logger = LoggerFactory.getLogger(InstallNotificationStartupActivity.class);

    static final String s_help_follow_link_fmt = Messages2.HELP_FOLLOW_LINK_FORMAT;
    static final String s_help_follow_link_text = Messages2.HELP_FOLLOW_LINK_TEXT;

    /**
     * Resolved when the activity object is constructed, so TelemetryService must already be
     * available as an application service at that point.
     */
    private AnalyticsSink analytics = ApplicationManager.getApplication().getService(TelemetryService.class)
            .getAnalytics();

    @Override
    public void runActivity(final Project project) {
        /* Don't show any dialogs in unit test mode. */
        if (ApplicationManager.getApplication().isUnitTestMode())
            return;

        ToolWindowManager.getInstance(project).invokeLater(() -> {
            final InstallationCheckComponent installationCheck;
            final InstallationCheckComponent.State state;
            final String runningVersion;

            final boolean needToShowWelcome;
            final boolean needToShowWhatsNew;

            installationCheck = ApplicationManager.getApplication().getService(InstallationCheckComponent.class);
            state = installationCheck.getState();

            runningVersion = PluginInfo.getVersion();

            // A null state means nothing has been recorded yet, so welcome is due and what's-new
            // is not. Example: WelcomeShown true and Versions lacking the running version gives
            // welcome false and what's-new true.
            needToShowWelcome = state == null || !state.WelcomeShown;
            needToShowWhatsNew = state != null && !state.Versions.contains(runningVersion);

            if (needToShowWelcome) {
                analytics.record(GeneratorUtils.createMessageFromPairs("Welcome Screen Opened",
                        new String[]{"initiator", "Startup"}));

                // The flag is set before the dialog opens, so a later opening that reads this
                // state skips the welcome branch.
                installationCheck.setWelcomeShown(true);
                WelcomeDialog.show(project);
            } else if (needToShowWhatsNew) {
                WhatsNewAction.openWhatsNew(project);
            }

            // Runs whichever branch was taken, recording the current version whether or not a
            // screen was shown.
            installationCheck.recordVersion(runningVersion);
        });
    }
}
