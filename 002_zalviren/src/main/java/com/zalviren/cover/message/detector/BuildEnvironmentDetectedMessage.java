/*
 * Reports which build system was found, storing only its name and composing the display text on
 * demand.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class BuildEnvironmentDetectedMessage extends ProgressInfoMessage {
  public final String buildSystem;

  public BuildEnvironmentDetectedMessage(@JsonProperty("buildSystem") String buildSystem) {
    this.buildSystem = buildSystem;
  }

  @Override
  public @JsonIgnore String getMessage() {
    return "Detected build system: " + buildSystem;
  }

  @TestingOnly
  static List<BuildEnvironmentDetectedMessage> createTestInstances() {
    return Collections.singletonList(new BuildEnvironmentDetectedMessage("foo"));
  }
}
