/*
 * Gates test generation on licensing. canRun allows a run only when the license manager reports a
 * valid status and the plugin-available feature is enabled. When a run is refused,
 * createNotification picks a message from the license state and from whether a license key file
 * exists, and stores it in a field. reportTo later sends that same stored message to analytics.
 * The static getModuleSdk helper is used by the module build environment to find a module's JDK.
 */
package com.zalviren.intellij.plugin.core;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.licensing.LicenseFileNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseVerificationMessage;
import com.zalviren.cover.message.licensing.UnlicensedFeaturesUsedMessage;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ModuleRootManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/**
 * Run policy that only lets generation run with a valid license that makes the plugin available.
 */
public class LicenseStatusHandler implements com.zalviren.intellij.plugin.actions.runpolicy.RunPolicy {
    private final LicenseManager2 licenseManager;
    private final Path licenseDir;
    private BaseMessage message;

    public static Sdk getModuleSdk(com.intellij.openapi.module.Module module) {
        return ModuleRootManager.getInstance(module)
            .getSdk();
    }

    public LicenseStatusHandler(LicenseManager2 licenseManager) {
        this.licenseManager = licenseManager;
        // License files are looked up in a configuration-defined directory under the user's home
        // directory.
        this.licenseDir = Paths.get(FileUtils.getUserDirectoryPath())
            .resolve(Configuration2.diffblueDirectory);
    }

    @Override
    public boolean canRun(
        com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver targetResolver,
        CoverRunConfiguration configuration
    ) {
        boolean canRun =
            LicenseStatus.VALID == this.licenseManager.getStatus();
        // The feature check only happens once the status is valid; any other status refuses the
        // run directly.
        if (canRun) {
            canRun = this.licenseManager.isEnabled(LicenseFeature2.PLUGIN_AVAILABLE);
        }

        return canRun;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public Notification createNotification(
        TargetResolver targetResolver,
        CoverRunConfiguration configuration
    ) {
        final NotificationType type;
        if (LicenseStatus.VALID != this.licenseManager.getStatus()) {
            // An invalid status with a license.key file present reports a verification problem
            // naming the absolute license directory; without the file it reports that no license
            // file was found. Both cases are warnings.
            if (this.licenseDir.resolve("license.key").toFile().exists()) {
                this.message = new LicenseVerificationMessage(this.licenseDir.toAbsolutePath().toString());
            } else {
                this.message = new LicenseFileNotFoundMessage();
            }
            type = NotificationType.WARNING;
        } else {
            // A valid status here means the feature check failed, which is shown as an error. The
            // message is only created when the field is null, so a message stored by an earlier
            // call is reused as it stands.
            if (this.message == null) {
                this.message = new UnlicensedFeaturesUsedMessage(
                    Collections.singletonList(LicenseFeature2.PLUGIN_AVAILABLE.getLocalizedName()));
            }
            type = NotificationType.ERROR;
        }

        ExceptionFormatter formatter = ExceptionFormatter.getInstance();
        String formattedMessage = formatter.formatMessage(message);
        String formattedHtmlMessage = formatter.formatPluginDetailHtml(message);
        return new Notification(com.zalviren.intellij.plugin.messages.Messages2.notificationGroupId, formattedMessage,
            formattedHtmlMessage, type);
    }

    @Override
    public void reportTo(AnalyticsSink sink) {
        // Sends the message stored by the last createNotification call; the field stays null until
        // that method has run.
        sink.record(GeneratorUtils.failureMessage(message));
    }
}
