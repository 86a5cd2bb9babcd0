/*
 * Makes Mixpanel event senders. The API client is built on the first createSender call from that
 * call's endpoint, as endpoint/track, endpoint/engage and endpoint/groups. Every later sender
 * reuses that client and ignores any other endpoint passed. Each sender gets its own message
 * builder for the given project token.
 */
package com.zalviren.cover.analytics.mixpanel;

import com.zalviren.cover.analytics.EventSender;
import com.zalviren.cover.analytics.EventSenderFactory;
import com.mixpanel.mixpanelapi.ClientDelivery;
import com.mixpanel.mixpanelapi.MessageBuilder;
import com.mixpanel.mixpanelapi.MixpanelAPI;

public final class MixpanelTrackerFactory implements EventSenderFactory {
  private MixpanelAPI api;

  @Override
  public final EventSender createSender(
      String mixpanelEndpoint, String distinctId, String projectToken) {
    if (api == null) {
      api =
          new MixpanelAPI(
              mixpanelEndpoint + "/track",
              mixpanelEndpoint + "/engage",
              mixpanelEndpoint + "/groups");
    }
    return new MixpanelEventRecorder(
        api, new ClientDelivery(), new MessageBuilder(projectToken), distinctId);
  }
}
