/*
 * Carries one value supplied for a health check. The value is held privately and exposed through
 * getCheckValue, which Jackson writes under "checkValue"; the annotated constructor reads it back
 * under the same name.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Message with the value supplied for health checks.
 */
public class HealthCheckValueMessage extends EnvironmentMessage {
    private final String checkValue;

    public HealthCheckValueMessage(@JsonProperty("checkValue") final String checkValue) {
        this.checkValue = checkValue;
    }

    /**
     * Pinning the property name to match the constructor parameter lets a serialized instance read
     * back into that constructor.
     */
    @JsonProperty("checkValue")
    public String getCheckValue() {
        return checkValue;
    }

    /**
     * The text is empty, so the value travels only through the checkValue property.
     */
    @JsonIgnore
    @Override
    public String getMessage() {
        return "";
    }

    @TestingOnly
    static List<HealthCheckValueMessage> createTestInstances() {
        return singletonList(new HealthCheckValueMessage("value 1"));
    }
}
