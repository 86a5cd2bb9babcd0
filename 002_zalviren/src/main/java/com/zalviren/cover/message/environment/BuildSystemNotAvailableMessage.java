/*
 * Environment message saying that a requested build system is unavailable, where a single boolean
 * picks which one.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class BuildSystemNotAvailableMessage extends EnvironmentMessage {
    public final boolean gradle;

    public BuildSystemNotAvailableMessage(@JsonProperty("buildSystem") final boolean gradle) {
        this.gradle = gradle;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // True renders "Gradle" and false renders "Maven"; there is no third option.
        return "Specified build system is not available: " + (gradle ? "Gradle" : "Maven");
    }

    @TestingOnly
    static List<BuildSystemNotAvailableMessage> createTestInstances() {
        // One sample for each boolean value, so both texts are exercised.
        return Arrays.asList(new BuildSystemNotAvailableMessage(true), new BuildSystemNotAvailableMessage(false));
    }
}
