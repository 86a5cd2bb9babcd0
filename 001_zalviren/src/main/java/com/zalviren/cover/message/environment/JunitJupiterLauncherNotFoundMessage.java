package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Reports a missing JUnit Jupiter launcher for the named build tool. The tool name is not part of
 * the getMessage text.
 */
public class JunitJupiterLauncherNotFoundMessage extends EnvironmentMessage {

  public final String buildTool;

  public JunitJupiterLauncherNotFoundMessage(@JsonProperty("buildTool") String buildTool) {
    this.buildTool = buildTool;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Missing JUnit Jupiter launcher";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<JunitJupiterLauncherNotFoundMessage> createTestInstances() {
    return Collections.singletonList(new JunitJupiterLauncherNotFoundMessage("dummy-maven"));
  }
}
