package com.zalviren.cover.analytics.noop;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.analytics.event.AnalyticsEvent;

/** A sink that does nothing with the received events */
public final class NoOpEventSink implements AnalyticsSink {
  /**
   * The private constructor makes this the only instance.
   */
  public static final AnalyticsSink INSTANCE = new NoOpEventSink();

  private NoOpEventSink() {}

  @Override
  public final void close() {}

  @Override
  public final void record(AnalyticsEvent event) {}
}
