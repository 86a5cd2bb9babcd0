/*
 * Wraps one check value string so it can travel in JSON as an environment message.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Environment message which carries a single health check value and has an empty message text.
 */
public class HealthCheckValueMessage extends EnvironmentMessage {

    /**
     * Private, so Jackson reaches it only through the constructor and the annotated getter, both
     * under the key "checkValue".
     */
    private final String checkValue;

    public HealthCheckValueMessage(@JsonProperty("checkValue") String checkValue) {
        this.checkValue = checkValue;
    }

    @JsonProperty("checkValue")
    public String getCheckValue() {
        return checkValue;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Anything printing the message shows nothing; the value lives only in checkValue.
        return "";
    }

    static List<HealthCheckValueMessage> createTestInstances() {
        return Collections.singletonList(new HealthCheckValueMessage("value 1"));
    }
}
