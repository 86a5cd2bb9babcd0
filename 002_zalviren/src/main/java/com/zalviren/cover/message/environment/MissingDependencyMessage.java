/*
 * Reports that required dependencies are absent, for either a Gradle or a non-Gradle build as set
 * by the gradle argument. An instance starts from the base class's state and is extended in place
 * by chained with-methods that add dependencies or a free-text detail. Those builder methods and
 * the fixed text are kept out of JSON by @JsonIgnore.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MissingDependencyMessage extends BaseMissingDependencyMessage {

  /**
   * Optional extra explanation; it stays null until withDetail sets it, and it remains public and
   * mutable.
   */
  public String detail = null;

  public MissingDependencyMessage(final boolean gradle) {
    // Starts with no dependencies; callers add them afterwards through withDependency.
    this(gradle, Collections.emptyList());
  }

  public MissingDependencyMessage(
      @JsonProperty("gradle") final boolean gradle,
      @JsonProperty("dependencies") final List<Dependency> dependencies) {

    super(gradle, dependencies);
  }

  @JsonIgnore
  public MissingDependencyMessage withDependency(
      final String name,
      final String groupId,
      final String artifactId,
      final Semver version,
      final DependencyScope scope) {
    // Mutates the dependencies list inherited from the base class and returns this, so calls chain
    // as in the test instances below.
    dependencies.add(new Dependency(name, groupId, artifactId, version, scope));
    return this;
  }

  @JsonIgnore
  public MissingDependencyMessage withDetail(final String detail) {
    this.detail = detail;
    return this;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Dependency not present";
  }

  @TestingOnly
  public static List<MissingDependencyMessage> createTestInstances() {
    return Arrays.asList(
        new MissingDependencyMessage(true)
            .withDependency(
                "Example", "com.example", "example-artifact", new Semver("1.2.3.4"), DependencyScope.PRODUCTION)
            .withDependency(
                "Utils", "com.example", "example-utils", new Semver("1.2.3.4"), DependencyScope.PRODUCTION),
        new MissingDependencyMessage(false)
            .withDependency(
                "Example", "com.example", "example-artifact", new Semver("1.2.3.4"), DependencyScope.PRODUCTION)
            .withDependency(
                "Utils", "com.example", "example-utils", new Semver("1.2.3.4"), DependencyScope.PRODUCTION),
        new MissingDependencyMessage(false));
  }
}
