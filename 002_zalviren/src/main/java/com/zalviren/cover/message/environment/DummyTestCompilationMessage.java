/*
 * Environment message for a dummy test that failed to compile, holding the build tool name, the
 * build command and the captured build output lines.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DummyTestCompilationMessage extends EnvironmentMessage {
    public final String buildTool;
    public final String buildCommand;
    public final List<String> buildOutput;

    public DummyTestCompilationMessage(@JsonProperty("buildTool") final String buildTool,
                                       @JsonProperty("buildCommand") final String buildCommand,
                                       @JsonProperty("buildOutput") final List<String> buildOutput) {
        this.buildTool = buildTool;
        this.buildCommand = buildCommand;
        this.buildOutput = buildOutput;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The output list is appended through its toString, so an empty list renders as "[]"; the
        // build tool field is not part of the text.
        return "Dummy test failed to compile using " +
                buildCommand + ", reason: " + buildOutput;
    }

    @TestingOnly
    static List<DummyTestCompilationMessage> createTestInstances() {
        // The samples cover one output line and an empty output list.
        return Arrays.asList(new DummyTestCompilationMessage("ant", "mvn test",
                        Collections.singletonList("[insert failure here]")),
                new DummyTestCompilationMessage("ant", "mvn test", Collections.emptyList()));
    }
}
