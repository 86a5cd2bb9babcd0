/*
 * Reports that a build tool's output file was not in the expected format. It keeps the tool name
 * and the raw lines that were read, so the offending content travels with the message.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnexpectedJunitLauncherPathMessage extends EnvironmentMessage {

    public final String buildTool;
    public final List<String> lines;

    public UnexpectedJunitLauncherPathMessage(
            @JsonProperty("buildTool") final String buildTool,
            @JsonProperty("lines") final List<String> lines) {
        this.buildTool = buildTool;
        this.lines = lines;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The text is fixed; the tool name and the lines are available only through the fields.
        return "Output file was not in the correct format";
    }

    /**
     * The samples cover three lines and no lines at all.
     */
    @TestingOnly
    static List<UnexpectedJunitLauncherPathMessage> createTestInstances() {
        return Arrays.asList(
                new UnexpectedJunitLauncherPathMessage("dummy-maven", Arrays.asList("foo", "bar", "baz")),
                new UnexpectedJunitLauncherPathMessage("dummy-maven", Collections.emptyList())
        );
    }
}
