package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Stores only the build tool name, and getMessage does not include it.
 */
public class MissingJunitJupiterPatternFilterClassMessage extends EnvironmentMessage {

  public final String buildTool;

  public MissingJunitJupiterPatternFilterClassMessage(@JsonProperty("buildTool") String buildTool) {
    this.buildTool = buildTool;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Critical JUnit Jupiter class was missing";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MissingJunitJupiterPatternFilterClassMessage> createTestInstances() {
    return Collections.singletonList(new MissingJunitJupiterPatternFilterClassMessage("dummy-maven"));
  }
}
