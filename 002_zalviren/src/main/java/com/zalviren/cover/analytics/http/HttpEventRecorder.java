/*
 * Sends analytics events as HTTP posts of one TrackingPayload object, which HttpTrackerFactory
 * creates and this recorder reuses for every send. Each send first overwrites the payload's event
 * name and items and then posts it, so all calls on one recorder share that state. URI errors and
 * runtime failures both surface as AnalyticsException.
 */
package com.zalviren.cover.analytics.http;

import com.zalviren.cover.analytics.AnalyticsException;
import com.zalviren.cover.analytics.EventPayloadBuilder;
import com.zalviren.cover.analytics.EventSender;
import com.zalviren.cover.analytics.HttpEventClient;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.logging.LogConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;

public class HttpEventRecorder implements EventSender {
  private static final Logger logger = LogConfig.getLoggerFor(HttpEventRecorder.class);

  private final String endpoint;
  private final HttpEventClient transport;
  private final TrackingPayload payload;

  HttpEventRecorder(
      final String endpoint,
      final HttpEventClient transport,
      final TrackingPayload trackingPayload) {
    this.endpoint = endpoint;
    this.transport = transport;
    this.payload = trackingPayload;
  }

  @Override
  public final void send(final AnalyticsEvent event, final EventPayloadBuilder payloadBuilder) {
    try {
      // The event name is translated here, unlike in sendSurvey, where the survey name is used as
      // given.
      payload.setEventName(EventPayloadBuilder.translateEventName(event.name));
      payload.addItems(payloadBuilder.buildEvent(event));
      transport.post(new URI(endpoint), payload);
    } catch (URISyntaxException | RuntimeException ex) {
      throw new AnalyticsException(ex);
    }
  }

  @Override
  public final void sendSurvey(
      final String eventName,
      final Map<String, Object> responses,
      final AnalyticsEvent event,
      final EventPayloadBuilder payloadBuilder) {
    try {
      payload.setEventName(eventName);
      // This local JSON shadows the field. It holds the base properties plus the survey responses
      // and the event duration, and it is copied into this.payload's items before posting.
      final JSONObject payload = payloadBuilder.baseJson();
      payloadBuilder.addProperties(responses, payload);
      EventPayloadBuilder.addDuration(event.duration, payload);
      this.payload.addItems(payload);
      transport.post(new URI(endpoint), this.payload);
    } catch (URISyntaxException | RuntimeException ex) {
      throw new AnalyticsException(ex);
    }
  }
}
