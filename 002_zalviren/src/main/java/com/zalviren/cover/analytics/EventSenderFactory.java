package com.zalviren.cover.analytics;

public interface EventSenderFactory {
  /**
   * The order is endpoint, distinctId, projectToken, which differs from the AsyncAnalyticsSink
   * constructor.
   */
  EventSender createSender(String endpoint, String distinctId, String projectToken);
}
