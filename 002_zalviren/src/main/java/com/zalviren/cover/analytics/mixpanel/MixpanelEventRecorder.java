/*
 * Turns analytics events into Mixpanel messages and delivers them as one batch per call. send
 * always adds a tracked event message. For some event names a profile message comes first: a
 * profile set on load, counter increments when tests are written, and license properties on key
 * activation. sendSurvey adds either a tracked event or a profile update, chosen by the event's
 * name. Delivery failures come back as AnalyticsException.
 */
package com.zalviren.cover.analytics.mixpanel;

import com.zalviren.cover.analytics.AnalyticsException;
import com.zalviren.cover.analytics.EventPayloadBuilder;
import com.zalviren.cover.analytics.EventSender;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.mixpanel.mixpanelapi.ClientDelivery;
import com.mixpanel.mixpanelapi.MessageBuilder;
import com.mixpanel.mixpanelapi.MixpanelAPI;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MixpanelEventRecorder implements EventSender {
  private final MixpanelAPI api;
  private final ClientDelivery delivery;
  private final MessageBuilder messageBuilder;
  private final String distinctId;

  MixpanelEventRecorder(
      final MixpanelAPI api,
      final ClientDelivery delivery,
      final MessageBuilder messageBuilder,
      final String distinctId) {
    this.api = api;
    this.delivery = delivery;
    this.messageBuilder = messageBuilder;
    this.distinctId = distinctId;
  }

  @Override
  public final void send(final AnalyticsEvent event, final EventPayloadBuilder payloadBuilder) {
    final JSONObject payload = payloadBuilder.buildEvent(event);
    // A fresh batch is made for each call, so messages from earlier sends are not delivered again.
    final ClientDelivery delivery = new ClientDelivery();
    switch (event.name) {
      case "com.zalviren.cover.load":
        delivery.addMessage(messageBuilder.set(distinctId, payloadBuilder.baseJson()));
        break;

      case "com.zalviren.cover.write-tests-complete":
      case "com.zalviren.cover.write-skeleton-tests-complete":
        {
          // Absent counts default to 0, but present ones must be Long for the cast to succeed. For
          // example, TestsGeneratedCount 3 with no skeleton count increments the two totals by 3
          // and 0.
          final long testsGenerated = (Long) event.tags.getOrDefault("TestsGeneratedCount", 0L);
          final long skeletonTestsGenerated =
              (Long) event.tags.getOrDefault("SkeletonTestsGeneratedCount", 0L);
          final Map<String, Long> totals = new LinkedHashMap<>();
          totals.put("Total tests generated", testsGenerated);
          totals.put("Total Skeleton tests generated", skeletonTestsGenerated);
          delivery.addMessage(messageBuilder.increment(distinctId, totals));
          break;
        }

      case "License Key Activation Success":
        delivery.addMessage(
            messageBuilder.set(
                distinctId,
                new JSONObject()
                    .put("Activated SKU", event.tags.get("Activated SKU"))
                    .put("License Key", event.tags.get("License Key"))
                    .put("Email", event.tags.get("Email"))));
        break;

      // Any other name adds only the tracked event below.
      default:
    }

    // The event message goes last in the batch, after any profile message. Its name is translated,
    // while the payload was built from the untranslated event.
    final String translatedEventName = EventPayloadBuilder.translateEventName(event.name);
    delivery.addMessage(messageBuilder.event(distinctId, translatedEventName, payload));
    deliver(delivery);
  }

  @Override
  public final void sendSurvey(
      final String eventName,
      final Map<String, Object> responses,
      final AnalyticsEvent event,
      final EventPayloadBuilder payloadBuilder) {
    final JSONObject payload = payloadBuilder.baseJson();
    final ClientDelivery delivery = new ClientDelivery();
    payloadBuilder.addProperties(responses, payload);
    // Names other than these two leave the batch empty, and the empty batch is still passed to
    // deliver.
    if (event.name.equals("survey-data-event")) {
      EventPayloadBuilder.addDuration(event.duration, payload);
      delivery.addMessage(messageBuilder.event(distinctId, eventName, payload));
    } else if (event.name.equals("survey-people-event")) {
      final JSONObject profilePayload = messageBuilder.set(distinctId, payload);
      profilePayload.put("event", eventName);
      delivery.addMessage(profilePayload);
    }

    deliver(delivery);
  }

  private void deliver(ClientDelivery delivery) {
    try {
      api.deliver(delivery, true);
    } catch (IOException e) {
      throw new AnalyticsException(e);
    }
  }
}
