/*
 * Reports a test framework in one of two ways: as a name with a selected flag, or built from a
 * detected Dependency with its version. The message text shows only the framework name.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class TestingFrameworkDetectorMessage extends ProgressInfoMessage {
  public final boolean selected;
  public final boolean userSpecified;

  public final String framework;
  public final String version;

  /**
   * Sets userSpecified to the opposite of selected and leaves version as "". So (true, "foo")
   * gives selected true and userSpecified false, and (false, "foo") gives the reverse.
   */
  public TestingFrameworkDetectorMessage(@JsonProperty("selected") boolean selected, @JsonProperty("framework") String framework) {
    this.selected = selected;
    this.framework = framework;
    userSpecified = !selected;
    version = "";
  }

  /**
   * Both flags are false here, and version comes from the string form of the dependency's version.
   * A null dependency throws NullPointerException.
   */
  public TestingFrameworkDetectorMessage(Dependency dependency) {
    selected = false;
    userSpecified = false;
    framework = dependency.getName();
    version = dependency.getVersion().toString();
  }

  @Override
  public @JsonIgnore String getMessage() {
    return "Detected test framework: " + framework;
  }

  @TestingOnly
  static List<TestingFrameworkDetectorMessage> createTestInstances() {
    return Arrays.asList(new TestingFrameworkDetectorMessage(true, "foo"), new TestingFrameworkDetectorMessage(false, "foo"));
  }
}
