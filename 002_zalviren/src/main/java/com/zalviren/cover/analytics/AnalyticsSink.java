package com.zalviren.cover.analytics;

import com.zalviren.cover.analytics.event.AnalyticsEvent;

/**
 * An interface used to abstract over different analytics tools. Implementers must implement
 * record to actually do what is necessary.
 */
public interface AnalyticsSink extends AutoCloseable {

  /**
   * Creates an anonymous no-op implementation of this interface.
   *
   * @return always true
   */
  static boolean initialize() {
    // The instance is created and discarded.
    new AnalyticsSink() {
      @Override
      public void record(AnalyticsEvent event) {}

      @Override
      public void close() {}
    };
    return true;
  }

  /**
   * Implicitly public, static and final. It is always true once the interface is initialised.
   */
  static final boolean initialized = initialize();

  /**
   * Records the given event.
   *
   * @param event description of event
   */
  void record(AnalyticsEvent event);
}
