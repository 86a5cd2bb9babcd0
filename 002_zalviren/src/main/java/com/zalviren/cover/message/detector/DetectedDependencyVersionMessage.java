/*
 * Reports a detected dependency together with its semantic version. It can be built from a
 * separate name and Semver or taken directly from a Dependency object.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

public class DetectedDependencyVersionMessage extends ProgressInfoMessage {
  public final String dependency;
  public final Semver version;

  public DetectedDependencyVersionMessage(
      @JsonProperty("dependencyString") String dependency,
      @JsonProperty("version") Semver version) {
    this.dependency = dependency;
    this.version = version;
  }

  /**
   * Copies the name and version out of the given Dependency when the message is constructed. A
   * null argument throws NullPointerException.
   */
  public DetectedDependencyVersionMessage(Dependency dependency) {
    this.dependency = dependency.getName();
    this.version = dependency.getVersion();
  }

  @Override
  public @JsonIgnore String getMessage() {
    // For the name "foo" and Semver "1.0.0", this gives "Detected foo version 1.0.0", using the
    // string form of Semver.
    return "Detected " + dependency + " version " + version;
  }

  @TestingOnly
  static List<DetectedDependencyVersionMessage> createTestInstances() {
    return Collections.singletonList(new DetectedDependencyVersionMessage("foo", new Semver("1.0.0")));
  }
}
