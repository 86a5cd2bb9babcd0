/*
 * Collects parsing problems as a map from location to text, merges such maps and renders them as
 * one string. The map passed in is stored as is, not copied, so the add methods change the
 * caller's map too and need a map that accepts puts. The add methods return this so calls can be
 * chained.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DomainObjectRulesParsingMessage extends EnvironmentMessage {
  public final Map<String, String> locationToMessage;

  public static List<DomainObjectRulesParsingMessage> createTestInstances() {
    final Map<String, String> locationToMessage = new LinkedHashMap<>();
    locationToMessage.put("createTestInstance", "/path/to/file");
    return Collections.singletonList(new DomainObjectRulesParsingMessage(locationToMessage));
  }

  public DomainObjectRulesParsingMessage(
      @JsonProperty("locationToMessage") Map<String, String> locationToMessage) {
    this.locationToMessage = locationToMessage;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    final StringBuilder builder = new StringBuilder();
    // Entries are appended back to back with no separator, in the map's iteration order, so {a=x,
    // b=y} gives "a -> xb -> y"; an empty map gives "".
    locationToMessage.forEach(
        (loc, msg) -> {
          builder.append(loc).append(" -> ").append(msg);
        });
    return builder.toString();
  }

  @JsonIgnore
  public DomainObjectRulesParsingMessage addParsingError(DomainObjectRulesParsingMessage message) {
    // A location already present takes the incoming message's text.
    locationToMessage.putAll(message.locationToMessage);
    return this;
  }

  @JsonIgnore
  public DomainObjectRulesParsingMessage addParsingError(String location, String message) {
    locationToMessage.put(location, message);
    return this;
  }

  @JsonIgnore
  public boolean containsErrors() {
    return !locationToMessage.isEmpty();
  }

  @JsonIgnore
  public Map<String, String> getParsingErrors() {
    return locationToMessage;
  }
}
