package com.zalviren.cover.analytics;

public interface EventSenderFactory {
  /**
   * The order is projectToken, instance, workspace, which differs from the AsyncAnalyticsSink
   * constructor.
   */
  EventSender createSender(String projectToken, String instance, String workspace);
}
