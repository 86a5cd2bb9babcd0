/*
 * Environment message for a dummy test that failed to run, carrying the name of the build tool
 * used, which getMessage appends to a fixed prefix; Jackson binds the name from the "buildTool"
 * property.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class DummyTestExecutionMessage extends EnvironmentMessage {
    public final String buildTool;

    public DummyTestExecutionMessage(@JsonProperty("buildTool") final String buildTool) {
        this.buildTool = buildTool;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Dummy test failed to run using " + buildTool;
    }

    @TestingOnly
    public static List<DummyTestExecutionMessage> createTestInstances() {
        return Collections.singletonList(new DummyTestExecutionMessage("dummy-build-tool"));
    }
}
