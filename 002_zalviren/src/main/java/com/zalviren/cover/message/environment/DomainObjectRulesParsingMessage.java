/*
 * Collects domain object rule parsing errors as a map from location to error message and renders
 * them as one environment message. The map passed in is stored without a copy. Both
 * addParsingError overloads write into it and return this for chaining, while containsErrors and
 * getParsingErrors read it back.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DomainObjectRulesParsingMessage extends EnvironmentMessage {
    public final Map<String, String> locationToMessage;

    @TestingOnly
    public static List<DomainObjectRulesParsingMessage> createTestInstances() {
        final LinkedHashMap<String, String> locations = new LinkedHashMap<>();
        locations.put("createTestInstance", "/path/to/file");
        return Collections.singletonList(new DomainObjectRulesParsingMessage(locations));
    }

    public DomainObjectRulesParsingMessage(@JsonProperty("locationToMessage") final Map<String, String> locationToMessage) {
        this.locationToMessage = locationToMessage;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        StringBuilder messageBuilder = new StringBuilder();
        // Each entry renders as "key -> value" in the map's iteration order, with nothing placed
        // between entries; for example, {a=x, b=y} gives "a -> xb -> y".
        locationToMessage.forEach((key, value) -> {
            messageBuilder.append(key);
            messageBuilder.append(" -> ");
            messageBuilder.append(value);
        });

        return messageBuilder.toString();
    }

    @JsonIgnore
    public DomainObjectRulesParsingMessage addParsingError(DomainObjectRulesParsingMessage message) {
        // The map must be mutable; an entry for a location that already exists is overwritten by
        // the incoming one.
        this.locationToMessage.putAll(message.locationToMessage);
        return this;
    }

    @JsonIgnore
    public DomainObjectRulesParsingMessage addParsingError(String location, String message) {
        // Same mutability rule: a repeated location keeps only the latest message.
        locationToMessage.put(location, message);
        return this;
    }

    @JsonIgnore
    public boolean containsErrors() {
        if (locationToMessage.isEmpty()) {
            return false;
        }

        return true;
    }

    @JsonIgnore
    public Map<String, String> getParsingErrors() {
        return locationToMessage;
    }
}
