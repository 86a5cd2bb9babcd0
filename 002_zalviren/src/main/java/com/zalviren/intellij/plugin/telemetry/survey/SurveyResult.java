package com.zalviren.intellij.plugin.telemetry.survey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answers a user gave to a survey, as the analytics event ("event") and the user's profile
 * ("people"); the profile carries the user's contact only when they agreed to share it.
 */
public final class SurveyResult {

  private final Map<String, String> answers;
  private final String contact;

  public SurveyResult(final Map<String, String> answers, final String contact) {
    this.answers = new LinkedHashMap<>(answers);
    this.contact = contact;
  }

  public Map<String, Object> getResult(final boolean addUserInfo) {
    final Map<String, Object> event = new LinkedHashMap<>(answers);
    final Map<String, Object> people = new LinkedHashMap<>();
    if (addUserInfo && contact != null && !contact.isEmpty()) {
      people.put("contact", contact);
    }
    final Map<String, Object> result = new LinkedHashMap<>();
    result.put("event", event);
    result.put("people", people);
    return result;
  }
}
