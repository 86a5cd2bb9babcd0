/*
 * Chooses an analytics sink from a sink name. A null or unrecognised name yields the shared no-op
 * sink. The names "mixpanel" and "cover-reports" each build an AsyncAnalyticsSink around a
 * different tracker factory and wrap it in a GuardedEventSink; every other argument is passed
 * through unchanged.
 */
package com.zalviren.cover.analytics;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.zalviren.cover.analytics.guard.GuardedEventSink;
import com.zalviren.cover.analytics.http.HttpTrackerFactory;
import com.zalviren.cover.analytics.mixpanel.MixpanelTrackerFactory;
import com.zalviren.cover.analytics.noop.NoOpEventSink;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.logging.LogConfig;

public final class AnalyticsSinks {

  /**
   * Shared no-op instance returned whenever no usable sink name is given, so callers never receive
   * null.
   */
  public static final AnalyticsSink NO_OP_SINK = NoOpEventSink.INSTANCE;
  private static final Logger logger = LogConfig.getLoggerFor(AnalyticsSinks.class);

  public static AnalyticsSink create(
      @Nullable String analyticsSinkName,
      boolean asyncMessaging,
      String product,
      String coverVersion,
      String projectToken,
      String endpoint,
      String distinctId,
      @Nullable String ideName,
      @Nullable String ideVersion,
      @Nullable String licenseKey) {
    // The null check must come before the switch, because switching on a null String throws
    // NullPointerException.
    if (analyticsSinkName == null) {
      String message = Messages2.ANALYTICS_SINK_UNAVAILABLE;
      return NO_OP_SINK;
    }
    AsyncAnalyticsSink asyncAnalyticsSink;
    // The two named cases differ only in the EventSenderFactory they pass. Matching is exact and
    // case-sensitive, so "Mixpanel" falls to the default branch.
    switch (analyticsSinkName) {
      case "mixpanel":
        asyncAnalyticsSink =
            new AsyncAnalyticsSink(
                endpoint,
                projectToken,
                distinctId,
                product,
                coverVersion,
                new MixpanelTrackerFactory(),
                ideName,
                ideVersion,
                licenseKey);
        break;
      case "cover-reports":
        asyncAnalyticsSink =
            new AsyncAnalyticsSink(
                endpoint,
                projectToken,
                distinctId,
                product,
                coverVersion,
                new HttpTrackerFactory(),
                ideName,
                ideVersion,
                licenseKey);
        break;
      default:
        {
          String message = Messages2.ANALYTICS_SINK_UNAVAILABLE;
          return NO_OP_SINK;
        }
    }
    // Only real sinks are wrapped in the guard. The no-op returns above skip it.
    return new GuardedEventSink(asyncAnalyticsSink);
  }

  /**
   * Private constructor so the class is used only through its static members.
   */
  private AnalyticsSinks() {}
}
