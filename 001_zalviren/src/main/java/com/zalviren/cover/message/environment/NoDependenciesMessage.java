/*
 * Reports that the project's dependencies could not be worked out through its build tool. It
 * carries the tool name and an optional underlying cause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * We were unable to determine the dependencies of the project using its build tool.
 */
public class NoDependenciesMessage extends EnvironmentMessage {

  public final String buildTool;

  public NoDependenciesMessage(
      @JsonProperty("buildTool") String buildTool,
      @JsonProperty("cause") @Nullable Throwable cause) {
    // The cause may be null, as the second test instance shows; it is recorded through initCause
    // before the tool name is stored.
    initCause(cause);
    this.buildTool = buildTool;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The text is fixed, so neither the build tool nor the cause appears in it.
    return "Unable to determine dependencies";
  }

  static List<NoDependenciesMessage> createTestInstances() {
    return Arrays.asList(
        new NoDependenciesMessage("mock-gradle", new IOException("dummy exception")),
        new NoDependenciesMessage("mock-gradle", null));
  }
}
