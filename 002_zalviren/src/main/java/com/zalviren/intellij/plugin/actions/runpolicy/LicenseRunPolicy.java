/*
 * Decides whether a run fits the user's license and, if it does not, builds the warning and the
 * analytics record. canRun counts the targets from the resolver, or from the scope of the run
 * configuration, then checks the license status and then whether more than one class is allowed.
 * It stores the reason for declining in lastMessage, which reportTo sends and which
 * createNotification reads for the no-targets case. canRun must therefore run before reportTo, and
 * before createNotification when that case is wanted.
 */
package com.zalviren.intellij.plugin.actions.runpolicy;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.LicenseFileNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseLimitExceededMessage;
import com.zalviren.cover.message.licensing.LicenseNotActiveMessage;
import com.zalviren.cover.message.licensing.LicenseVerificationMessage;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

/**
 * A blocking policy on whether a license is valid and a user's run is within
 * the bounds of their licensing limits.
 */
public final class LicenseRunPolicy implements RunPolicy {
  /**
   * Source of the license status, feature flags and budgets. It is read again by
   * createNotification, so the status shown there is current, not the one canRun saw.
   */
  private final LicenseManager2 licenseChecker;
  /**
   * Directory under the user's home directory where a license.key file is looked for when the
   * license is not valid.
   */
  private final Path licenseDirectory;
  /**
   * Reason for the most recent decline by canRun; it stays unchanged when canRun returns true.
   */
  private BaseMessage lastMessage;

  public LicenseRunPolicy(final LicenseManager2 checker) {
    licenseChecker = checker;
    licenseDirectory = Paths.get(FileUtils.getUserDirectoryPath()).resolve(Configuration2.diffblueDirectory);
  }

  @Override
  public final boolean canRun(@Nullable final TargetResolver resolver,
                              final CoverRunConfiguration cfg) {
    long targets;
    // A resolver's telemetry targets take precedence over the configuration, so a resolver that is
    // present decides the count even when the configuration has a scope set.
    if (null != resolver) {
      targets = resolver.collectTelemetryTargets().size();
    } else if (cfg.isPackageScope() || cfg.isPrefixScope()) {
      // Package and prefix scopes count each listed class name, so a package holding three classes
      // counts as 3.
      targets = cfg.getClassNames().size();
    } else if (cfg.isClassScope() || cfg.isMethodScope()) {
      // A class or method scope always counts as exactly one target.
      targets = 1L;
    } else {
      // No resolver and no known scope leaves nothing to count, so the run is declined without
      // calling the license manager.
      lastMessage = new UnexpectedMessage("no analysis targets");
      return false;
    }
    try {
      // Status is checked before the class limit, so an inactive license is reported even when the
      // target count would also exceed the limit.
      if (LicenseStatus.VALID != licenseChecker.getStatus()) {
        lastMessage = new LicenseNotActiveMessage();
        return false;
      }
      // Example: with the multiple-classes feature disabled, 3 targets decline with a limit
      // message, while 1 target passes; with the feature enabled, any count passes.
      if (!licenseChecker.isEnabled(LicenseFeature2.PLUGIN_ALLOW_MULTIPLE_CLASSES)
              && (1L < targets)) {
        lastMessage = new LicenseLimitExceededMessage();
        return false;
      }
      return true;
    } catch (BaseException e) {
      lastMessage = e.getBaseMessage();
      return false;
    }
  }

  @Override
  public final boolean isBlocking() {
    return true;
  }

  @Override
  public final Notification createNotification(@Nullable final TargetResolver resolver,
                                              final CoverRunConfiguration cfg) {
    // An invalid license is explained by whether license.key exists: if it exists, the
    // verification message names the absolute directory, and if it does not, a file-not-found
    // message is shown.
    if (LicenseStatus.VALID != licenseChecker.getStatus()) {
      String cnt;
      String det;
      ExceptionFormatter formatter = ExceptionFormatter.getInstance();
      if (licenseDirectory.resolve("license.key").toFile().exists()) {
        LicenseVerificationMessage msg = new LicenseVerificationMessage(licenseDirectory.toAbsolutePath().toString());
        cnt = formatter.formatMessage(msg);
        det = formatter.formatPluginDetailHtml(msg);
      } else {
        LicenseFileNotFoundMessage msg = new LicenseFileNotFoundMessage();
        cnt = formatter.formatMessage(msg);
        det = formatter.formatPluginDetailHtml(msg);
      }
      return new Notification(Messages2.NOTIFICATION_GROUP, cnt, det, NotificationType.WARNING);
    } else if (lastMessage instanceof UnexpectedMessage) {
      ExceptionFormatter formatter = ExceptionFormatter.getInstance();
      return new Notification(Messages2.NOTIFICATION_GROUP, formatter.formatMessage(lastMessage),
              formatter.formatPluginDetailHtml(lastMessage), NotificationType.ERROR);
    }
    List<String> targets;
    if (null != resolver) {
      targets = resolver.collectTelemetryTargets();
    } else {
      targets = cfg.getClassNames();
    }
    String content = "";
    Optional<?> classLimit = licenseChecker.getBudget(LicenseFeature2.CREATE_TESTS);
    if (classLimit.isPresent()) {
      // The leading space separates the budget sentence from the text in front of it; without a
      // budget, content stays empty.
      content = MessageFormat.format(" " + Messages2.CREATE_TESTS_LIMIT, classLimit.get());
    }
    // Each target is formatted as a list item and joined with no separator, so the item pattern
    // supplies any spacing or markup.
    String ans = targets.stream().map(t -> MessageFormat.format(Messages2.LIMITED_TARGET_ITEM, t))
            .collect(Collectors.joining(""));
    String msg = MessageFormat.format(Messages2.LICENSE_LIMIT_DETAILS, ans, content);
    return new Notification(Messages2.NOTIFICATION_GROUP, Messages2.LICENSE_LIMIT_TITLE, msg, NotificationType.WARNING);
  }

  @Override
  public final void reportTo(final AnalyticsSink sink) {
    sink.record(GeneratorUtils.failureMessage(lastMessage));
  }
}
