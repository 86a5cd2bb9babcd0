/*
 * Reports that a JUnit Jupiter class needed for pattern filtering was absent, recording the build
 * tool name as given while the text stays fixed.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class MissingJunitJupiterPatternFilterClassMessage extends EnvironmentMessage {

  public final String buildTool;

  public MissingJunitJupiterPatternFilterClassMessage(
      @JsonProperty("buildTool") final String buildTool) {
    // Stored unchanged, with no case folding or null check; Jackson fills it from the buildTool
    // property.
    this.buildTool = buildTool;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Critical JUnit Jupiter class was missing";
  }

  @TestingOnly
  static List<MissingJunitJupiterPatternFilterClassMessage> createTestInstances() {
    return Collections.singletonList(new MissingJunitJupiterPatternFilterClassMessage("dummy-maven"));
  }
}
