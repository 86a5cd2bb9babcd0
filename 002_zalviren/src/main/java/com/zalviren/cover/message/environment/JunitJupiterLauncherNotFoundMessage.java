/*
 * Reports a missing JUnit Jupiter launcher. It records the build tool as a string bound from
 * "buildTool", though the text that getMessage returns is fixed and does not include it.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Message for a missing JUnit Jupiter launcher.
 */
public class JunitJupiterLauncherNotFoundMessage extends EnvironmentMessage {
    public final String buildTool;

    public JunitJupiterLauncherNotFoundMessage(
        @JsonProperty("buildTool") final String buildTool
    ) {
        // Stored as given; nothing here checks it against a set of known tool names.
        this.buildTool = buildTool;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The build tool is not in this text, so callers that need it must read the buildTool
        // field.
        return "Missing JUnit Jupiter launcher";
    }

    @TestingOnly
    static List<JunitJupiterLauncherNotFoundMessage> createTestInstances() {
        return singletonList(new JunitJupiterLauncherNotFoundMessage("dummy-maven"));
    }
}
