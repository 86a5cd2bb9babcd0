/*
 * Environment message reporting that an execution policy rules file could not be parsed, holding
 * the file location as a plain string that getMessage appends after "Failed to parse ".
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ExecutionPolicyRulesParserMessage extends EnvironmentMessage {
    public final String location;

    @TestingOnly
    public static List<ExecutionPolicyRulesParserMessage> createTestInstances() {
        // The sample uses a fixed placeholder path string.
        return Collections.singletonList(new ExecutionPolicyRulesParserMessage("/path/to/file"));
    }

    public ExecutionPolicyRulesParserMessage(@JsonProperty("location") String location) {
        this.location = location;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Failed to parse " + location;
    }
}
