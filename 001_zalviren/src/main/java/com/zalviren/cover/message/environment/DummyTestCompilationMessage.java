/*
 * Reports that a dummy test did not compile, keeping the build tool, the command run and its
 * output lines as public fields for JSON. getMessage builds its text from the command and output
 * only, so buildTool appears only in the serialized fields.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A message indicating a failure while compiling the dummy test, with the build command used and its output.
 */
public class DummyTestCompilationMessage extends EnvironmentMessage {
  public final String buildTool;
  public final String buildCommand;
  public final List<String> buildOutput;

  public DummyTestCompilationMessage(
      @JsonProperty("buildTool") String buildTool,
      @JsonProperty("buildCommand") String buildCommand,
      @JsonProperty("buildOutput") List<String> buildOutput) {
    this.buildTool = buildTool;
    this.buildCommand = buildCommand;
    this.buildOutput = buildOutput;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The output list prints in List form, so the first sample reads "Dummy test failed to compile
    // using mvn test, reason: [insert failure here]" and the second ends "reason: []".
    return "Dummy test failed to compile using " + buildCommand + ", reason: " + buildOutput;
  }

  static List<DummyTestCompilationMessage> createTestInstances() {
    return Arrays.asList(
        new DummyTestCompilationMessage(
            "ant", "mvn test", Collections.singletonList("[insert failure here]")),
        new DummyTestCompilationMessage("ant", "mvn test", Collections.emptyList()));
  }
}
