/*
 * Reports that the dummy test timed out under a named build tool. The public buildTool field is
 * what Jackson writes and reads back through the constructor.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message indicating that the dummy test timed out.
 */

public class DummyTestTimeoutMessage extends EnvironmentMessage {
    public final String buildTool;
    private final Throwable cause;

    public DummyTestTimeoutMessage(
            @JsonProperty("buildTool") String buildTool
    ) {
        this.buildTool = buildTool;
        this.cause = null;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // For the sample this gives "Dummy test timed out using dummy-build-tool".
        return "Dummy test timed out using " + buildTool;
    }

    public static List<DummyTestTimeoutMessage> createTestInstances() {
        return Collections.singletonList(new DummyTestTimeoutMessage("dummy-build-tool"));
    }

}
