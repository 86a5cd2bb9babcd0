/*
 * Reports that the project's dependencies could not be determined for a named build tool,
 * optionally carrying the exception that caused it.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class NoDependenciesMessage extends EnvironmentMessage {
  public final String buildTool;

  public NoDependenciesMessage(
      @JsonProperty("buildTool") final String buildTool,
      @Nullable @JsonProperty("cause") final Throwable cause) {
    // The cause may be null, as the second test instance shows. The build tool is stored as given,
    // without the lower-casing that NoClassFilesFoundMessage applies.
    initCause(cause);
    this.buildTool = buildTool;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Unable to determine dependencies";
  }

  @TestingOnly
  static List<NoDependenciesMessage> createTestInstances() {
    return Arrays.asList(
        new NoDependenciesMessage("mock-gradle", new IOException("dummy exception")),
        new NoDependenciesMessage("mock-gradle", null));
  }
}
