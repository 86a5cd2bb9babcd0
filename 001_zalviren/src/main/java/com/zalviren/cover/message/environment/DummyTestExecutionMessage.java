/*
 * Reports that the dummy test could not be run, storing only the build tool name, which Jackson
 * maps to "buildTool" and getMessage appends to a fixed sentence.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message indicating that the dummy test failed to run using the given build tool.
 */
public class DummyTestExecutionMessage extends EnvironmentMessage {
    public final String buildTool;

    public DummyTestExecutionMessage(
            @JsonProperty("buildTool") String buildTool
    ) {
        this.buildTool = buildTool;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // For the sample this gives "Dummy test failed to run using dummy-build-tool".
        return "Dummy test failed to run using " + buildTool;
    }

    public static List<DummyTestExecutionMessage> createTestInstances() {
        return Collections.singletonList(new DummyTestExecutionMessage("dummy-build-tool"));
    }
}
