package com.zalviren.cover.analytics.http;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON body for the HTTP sender. Jackson serializes the four getters.
 */
public final class TrackingPayload {
  private final String distinctId;
  private final String projectToken;
  private String eventName;
  private final Map<String, Object> items;

  public TrackingPayload(final String distinctId, final String projectToken) {
    this.distinctId = distinctId;
    this.projectToken = projectToken;
    this.items = new LinkedHashMap<>();
  }

  /**
   * Replaces the items with those of the event being sent, as setEventName replaces the name, so
   * an earlier send's items are not posted again.
   */
  final void addItems(final JSONObject props) {
    items.clear();
    items.putAll(props.toMap());
  }

  /**
   * Not final, so each send sets it again before posting.
   */
  final void setEventName(String eventName) {
    this.eventName = eventName;
  }

  @JsonGetter
  public final String getDistinctId() {
    return distinctId;
  }

  @JsonGetter
  public final String getEventName() {
    return eventName;
  }

  @JsonGetter
  public final String getProjectToken() {
    return projectToken;
  }

  @JsonGetter
  public final Map<String, Object> getItems() {
    return items;
  }
}
