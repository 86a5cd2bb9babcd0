package com.zalviren.intellij.plugin.actions.runpolicy;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Checks a suite of run policies to determine whether a run can proceed and
 * notifies the user if one or more run policies decline a run. The *first*
 * declining policy in the suite is selected for notification and reporting.
 */
public final class RunGate {
  private List<RunPolicy> notifications;
  /**
   * Only canProceed sets this, so canProceed must run before either notify method reads it.
   */
  private List<RunPolicy> applicable;

  public RunGate(final List<RunPolicy> notifications) {
    this.notifications = notifications;
  }

  /** Notifies a user about the first applicable run policy in the suite. Also
   * reports analytics about the chosen policy. */
  public final void notifyFirst(final AnalyticsSink sink,
                                @Nullable final TargetResolver resolver,
                                final CoverRunConfiguration config) {
    // Picks the first declining policy in suite order, whether it blocks or not. If no policy
    // declined, nothing is notified or reported.
    applicable.stream().findFirst().ifPresent(policy -> {
      Notifications.Bus.notify(policy.createNotification(resolver, config));
      policy.reportTo(sink);
    });
  }

  /**
   * Notifies a user about the first applicable run policy in the suite. Also
   * reports analytics about the chosen policy. Notifies with the supplied
   * logger.
   *
   * @param sink              sink to send analytics to
   * @param generationLogger  Diffblue logger to write run policy information to
   * @param resolver          target selection given by the IDE
   * @param runConfiguration  user provided run configuration
   */
  public final void notifyWithLogger(final AnalyticsSink sink,
                                     final TestGenerationListener generationLogger,
                                     @Nullable final TargetResolver resolver,
                                     final CoverRunConfiguration runConfiguration) {
    applicable.stream().findFirst().ifPresent(policy -> {
      Notification notification = policy.createNotification(resolver, runConfiguration);
      // Blocking policies go to the logger's blocking channel (onDebug ends the run) and the rest
      // to its message channel. The title and content match the IDE notification.
      if (policy.isBlocking()) {
        generationLogger.onDebug(notification.getTitle(), notification.getContent());
      } else {
        generationLogger.onMessage(notification.getTitle(), notification.getContent());
      }
      policy.reportTo(sink);
    });
  }

  /** Collects the policies in the suite that decline the run; the action may
   * proceed unless one of them is blocking. */
  public final boolean canProceed(@Nullable final TargetResolver resolver,
                                  final CoverRunConfiguration cfg) {
    // Recomputed on every call and keeps suite order. A later call replaces the earlier result.
    applicable = notifications.stream().filter(p -> !p.canRun(resolver, cfg)).collect(Collectors.toList());
    // True when no policy declines, or when only non-blocking policies decline.
    return applicable.stream().noneMatch(RunPolicy::isBlocking);
  }
}
