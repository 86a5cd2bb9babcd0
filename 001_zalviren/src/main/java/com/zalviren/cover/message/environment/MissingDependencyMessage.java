package com.zalviren.cover.message.environment;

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
   * Stays null until withDetail sets it. It is not final, so it can be replaced after
   * construction.
   */
  public String detail = null;

  /**
   * Create a new MissingDependencyMessage.
   *
   * @param gradle whether the project is a Gradle project.
   */
  public MissingDependencyMessage(boolean gradle) {
    // Starts with no dependencies; entries are added afterwards with withDependency.
    this(gradle, Collections.emptyList());
  }

  public MissingDependencyMessage(
      @JsonProperty("gradle") boolean gradle,
      @JsonProperty("dependencies") List<Dependency> dependencies) {
    super(gradle, dependencies);
  }

  /**
   * Add the given required dependency to this message.
   *
   * @param name The name by which the dependency might be known.
   * @param groupId The group ID of the dependency.
   * @param artifactId The artifact ID of the dependency.
   * @param version The version of the dependency.
   * @param scope The scope of the dependency.
   * @return this
   */
  @JsonIgnore
  public MissingDependencyMessage withDependency(
      String name, String groupId, String artifactId, Semver version, DependencyScope scope) {
    // Appends to the list held by the base class. Repeated calls with the same coordinates add
    // duplicates.
    this.dependencies.add(new Dependency(name, groupId, artifactId, version, scope));
    // Returning this lets calls chain, as in the test instances.
    return this;
  }

  /**
   * Adds a detailed explanation to the message.
   *
   * @param detail An explanation about what is missing.
   * @return this
   */
  @JsonIgnore
  public MissingDependencyMessage withDetail(String detail) {
    // Overwrites any earlier detail, and passing null clears it.
    this.detail = detail;
    return this;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Neither the dependencies nor the detail appear in this text.
    return "Dependency not present";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  public static List<MissingDependencyMessage> createTestInstances() {
    // Covers a Gradle and a non-Gradle project with two dependencies each, plus one message with
    // none.
    return Arrays.asList(
        new MissingDependencyMessage(true)
            .withDependency(
                "Example",
                "com.example",
                "example-artifact",
                new Semver("1.2.3.4"),
                DependencyScope.PRODUCTION)
            .withDependency(
                "Utils",
                "com.example",
                "example-utils",
                new Semver("1.2.3.4"),
                DependencyScope.PRODUCTION),
        new MissingDependencyMessage(false)
            .withDependency(
                "Example",
                "com.example",
                "example-artifact",
                new Semver("1.2.3.4"),
                DependencyScope.PRODUCTION)
            .withDependency(
                "Utils",
                "com.example",
                "example-utils",
                new Semver("1.2.3.4"),
                DependencyScope.PRODUCTION),
        new MissingDependencyMessage(false));
  }
}
