/*
 * Reports a trace file that was rejected, holding its path as a string and a free-text reason.
 * Both values are bound from JSON properties of the same names and appear in the message text.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class InvalidTraceMessage extends EnvironmentMessage {
    public final String pathName;
    public final String reason;

    public InvalidTraceMessage(
        @JsonProperty("pathName") final String pathName,
        @JsonProperty("reason") final String reason
    ) {
        this.pathName = pathName;
        this.reason = reason;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // With the fixture values the text reads "Invalid trace file: pathName=path/to/trace/file:
        // further detail about this error"; any null field prints as "null".
        return "Invalid trace file: pathName=" + pathName + ": " + reason;
    }

    @TestingOnly
    static List<InvalidTraceMessage> createTestInstances() {
        return singletonList(new InvalidTraceMessage(
            "path/to/trace/file",
            "further detail about this error"
        ));
    }
}
