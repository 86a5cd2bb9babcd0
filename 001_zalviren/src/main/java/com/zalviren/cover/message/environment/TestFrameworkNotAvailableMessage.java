/*
 * Reports that a named test framework is missing. It passes the gradle flag and the dependency
 * list up to BaseMissingDependencyMessage and keeps only the framework name here. Jackson maps
 * testFramework, gradle and dependencies to the constructor arguments. getMessage uses only the
 * name, and this class never reads the flag or the dependencies. The test instances try both flag
 * values with the same two dependencies, plus one case with no dependencies.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing the absence of the evaluated test framework. */
public class TestFrameworkNotAvailableMessage extends BaseMissingDependencyMessage {

  public final String testFramework;

  public TestFrameworkNotAvailableMessage(
      @JsonProperty("testFramework") String testFramework,
      @JsonProperty("gradle") boolean gradle,
      @JsonProperty("dependencies") List<Dependency> dependencies) {
    // The super call has to come first in Java, and the parent receives gradle and dependencies
    // unchanged.
    super(gradle, dependencies);
    this.testFramework = testFramework;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Appends the name as given, so the sample gives "Can't find test framework SampleFramework".
    // A null name prints "null".
    return new StringBuilder().append("Can't find test framework ").append(testFramework)
        .toString();
  }

  /**
   * Unlike most of the other factories here, this one is public.
   */
  public static List<TestFrameworkNotAvailableMessage> createTestInstances() {
    return Arrays.asList(
        new TestFrameworkNotAvailableMessage(
            "SampleFramework",
            true,
            Arrays.asList(
                new Dependency(
                    "Example",
                    "com.example",
                    "example-artifact",
                    new Semver("1.2.3.4"),
                    DependencyScope.PRODUCTION),
                new Dependency(
                    "Utils",
                    "com.example",
                    "example-utils",
                    new Semver("1.2.3.4"),
                    DependencyScope.PRODUCTION))),
        new TestFrameworkNotAvailableMessage(
            "SampleFramework",
            false,
            Arrays.asList(
                new Dependency(
                    "Example",
                    "com.example",
                    "example-artifact",
                    new Semver("1.2.3.4"),
                    DependencyScope.PRODUCTION),
                new Dependency(
                    "Utils",
                    "com.example",
                    "example-utils",
                    new Semver("1.2.3.4"),
                    DependencyScope.PRODUCTION))),
        new TestFrameworkNotAvailableMessage("SampleFramework", false, Collections.emptyList()));
  }
}
