/*
 * Reports the build tool whose classpath was chosen; only the tool name is stored and serialized.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ClasspathSelectedMessage extends ProgressInfoMessage {
  public final String buildTool;

  /**
   * Jackson fills buildTool from the "buildTool" key.
   */
  public ClasspathSelectedMessage(@JsonProperty("buildTool") String buildTool) {
    this.buildTool = buildTool;
  }

  @Override
  public @JsonIgnore String getMessage() {
    // With the test value "Maven", this returns "Selected classpath from build system Maven".
    return "Selected classpath from build system " + buildTool;
  }

  @TestingOnly
  static List<ClasspathSelectedMessage> createTestInstances() {
    return Collections.singletonList(new ClasspathSelectedMessage("Maven"));
  }
}
