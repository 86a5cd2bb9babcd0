/*
 * Reports the Java runtime version that was found, holding it as a parsed JavaVersion object.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class DetectedJavaVersionMessage extends ProgressInfoMessage {
  public final JavaVersion version;

  public DetectedJavaVersionMessage(@JsonProperty("version") JavaVersion version) {
    this.version = version;
  }

  @Override
  public @JsonIgnore String getMessage() {
    // The text depends on the string form of JavaVersion. The test instance parses "1.8.0_265" to
    // exercise an underscore-style version string.
    return "Detected Java version " + version;
  }

  @TestingOnly
  static List<DetectedJavaVersionMessage> createTestInstances() {
    return Collections.singletonList(new DetectedJavaVersionMessage(JavaVersion.parse("1.8.0_265")));
  }
}
