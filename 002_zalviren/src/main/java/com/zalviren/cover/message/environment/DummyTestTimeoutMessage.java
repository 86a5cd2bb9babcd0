/*
 * Environment message for a dummy test that timed out, carrying the build tool name, which
 * getMessage appends to a fixed prefix. The only constructor takes the tool name from the
 * "buildTool" JSON property and sets the private cause field to null.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class DummyTestTimeoutMessage extends EnvironmentMessage {
    public final String buildTool;

    private final Throwable cause;

    public DummyTestTimeoutMessage(@JsonProperty("buildTool") String buildTool) {
        this.buildTool = buildTool;
        this.cause = null;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Dummy test timed out using " + buildTool;
    }

    @TestingOnly
    public static List<DummyTestTimeoutMessage> createTestInstances() {
        return Collections.singletonList(new DummyTestTimeoutMessage("dummy-build-tool"));
    }
}
