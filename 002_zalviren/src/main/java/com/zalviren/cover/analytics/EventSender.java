package com.zalviren.cover.analytics;

import java.util.Map;

import com.zalviren.cover.analytics.event.AnalyticsEvent;

/**
 * Turns an {@link AnalyticsEvent} into a call against a tracking API.
 */
public interface EventSender {
  void send(AnalyticsEvent event, EventPayloadBuilder builder);

  /**
   * The properties exclude the survey name, which is passed separately.
   */
  void sendSurvey(
      String surveyName,
      Map<String, Object> properties,
      AnalyticsEvent e,
      EventPayloadBuilder eventPayloadBuilder);
}
