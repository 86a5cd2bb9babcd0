/*
 * Makes HTTP event senders that all share this factory's single HttpEventClient. Each sender gets
 * its own TrackingPayload holding the given distinct id and project token.
 */
package com.zalviren.cover.analytics.http;

import com.zalviren.cover.analytics.EventSender;
import com.zalviren.cover.analytics.EventSenderFactory;
import com.zalviren.cover.analytics.HttpEventClient;

public final class HttpTrackerFactory implements EventSenderFactory {
  private final HttpEventClient transport = new HttpEventClient();

  @Override
  public final EventSender createSender(
      final String endpoint, final String distinctId, final String projectToken) {
    return new HttpEventRecorder(
        endpoint, transport, new TrackingPayload(distinctId, projectToken));
  }
}
