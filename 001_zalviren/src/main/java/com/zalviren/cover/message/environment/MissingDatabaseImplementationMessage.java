package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MissingDatabaseImplementationMessage extends EnvironmentMessage {

  /**
   * Always a fresh ArrayList owned by this message. The field is final, but the list stays
   * mutable.
   */
  public final List<Dependency> dependencies = new ArrayList<>();

  /**
   * Create a new MissingDatabaseImplementationMessage.
   *
   * @param dependencies A collection of dependencies which may be used as a database
   *     implementation.
   */
  public MissingDatabaseImplementationMessage(
      @JsonProperty("dependencies") List<Dependency> dependencies) {
    // Copies the entries, so later changes to the caller's list do not show here. A null argument
    // throws NullPointerException from addAll.
    this.dependencies.addAll(dependencies);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The candidate dependencies appear only in the dependencies field, not in this text.
    return "No database implementation detected";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  public static List<MissingDatabaseImplementationMessage> createTestInstances() {
    return Arrays.asList(
        new MissingDatabaseImplementationMessage(
            Arrays.asList(
                new Dependency(
                    "Example",
                    "com.example",
                    "example-artifact",
                    new Semver("1.0.0"),
                    DependencyScope.PRODUCTION),
                new Dependency(
                    "Utils",
                    "com.example",
                    "example-utils",
                    new Semver("2.0.0"),
                    DependencyScope.PRODUCTION))),
        new MissingDatabaseImplementationMessage(Collections.emptyList()));
  }
}
