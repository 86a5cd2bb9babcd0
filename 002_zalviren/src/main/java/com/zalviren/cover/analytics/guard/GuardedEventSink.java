/*
 * Wraps another analytics sink so that recording or closing never throws to the caller. Anything
 * thrown by the delegate, Errors included since Throwable is caught, is logged as a warning with a
 * fixed message and dropped.
 */
package com.zalviren.cover.analytics.guard;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.messages.Messages2;

import org.slf4j.Logger;

/** Guards {@link AnalyticsSink} from throwing any exceptions when recording/closing */
public class GuardedEventSink implements AnalyticsSink {
  private static final Logger logger = LogConfig.getLoggerFor(GuardedEventSink.class);

  private AnalyticsSink delegate;

  public GuardedEventSink(final AnalyticsSink delegate) {
    this.delegate = delegate;
  }

  @Override
  public void close() {
    try {
      delegate.close();
    } catch (Throwable t) {
      final String message = Messages2.ANALYTICS_CLOSE_FAILED;
      logger.warn(message, t);
    }
  }

  @Override
  public final void record(AnalyticsEvent event) {
    // A failed event is lost, not retried.
    try {
      delegate.record(event);
    } catch (Throwable t) {
      final String message = Messages2.ANALYTICS_RECORD_FAILED;
      logger.warn(message, t);
    }
  }
}
