/*
 * Reports that a rules file at a given location could not be parsed; the location is the only
 * state, held in a public field and restored by Jackson through the constructor.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ExecutionPolicyRulesParserMessage extends EnvironmentMessage {

  public final String location;

  public static List<ExecutionPolicyRulesParserMessage> createTestInstances() {
    return Collections.singletonList(new ExecutionPolicyRulesParserMessage("/path/to/file"));
  }

  public ExecutionPolicyRulesParserMessage(@JsonProperty("location") String location) {
    this.location = location;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The sample gives "Failed to parse /path/to/file".
    return "Failed to parse " + location;
  }
}
