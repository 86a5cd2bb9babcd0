package com.zalviren.intellij.plugin.actions.runpolicy;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.notification.Notification;

import javax.annotation.Nullable;

/**
 * Represents a single policy on whether a run may proceed; along with a means
 * to notify the user.
 *
 * @deprecated Not for use in new code.
 */
@Deprecated
public interface RunPolicy {
  /** True if policy permits the run. */
  boolean canRun(@Nullable TargetResolver resolver, CoverRunConfiguration cfg);

  /** True if a declining policy blocks the run from proceeding. */
  boolean isBlocking();

  /** Policy check in the form of an IntelliJ notification. */
  Notification createNotification(@Nullable TargetResolver resolver,
                                  CoverRunConfiguration cfg);

  /** Analytics reporting for the policy. */
  void reportTo(AnalyticsSink sink);
}
