/*
 * Reports that no database implementation was found among the project's dependencies. It keeps its
 * own copy of the dependency list, which Jackson can rebuild from JSON, while the text stays
 * fixed.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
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
   * Created before the constructor body runs, so the constructor can fill it; this message owns
   * the list.
   */
  public final List<Dependency> dependencies = new ArrayList<>();

  public MissingDatabaseImplementationMessage(
      @JsonProperty("dependencies") final List<Dependency> dependencies) {
    // Copies the elements, so later changes to the caller's list are not seen here; a null
    // argument makes addAll throw.
    this.dependencies.addAll(dependencies);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "No database implementation detected";
  }

  @TestingOnly
  public static List<MissingDatabaseImplementationMessage> createTestInstances() {
    return Arrays.asList(
        new MissingDatabaseImplementationMessage(
            Arrays.asList(
                new Dependency(
                    "Example", "com.example", "example-artifact", new Semver("1.0.0"), DependencyScope.PRODUCTION),
                new Dependency(
                    "Utils", "com.example", "example-utils", new Semver("2.0.0"), DependencyScope.PRODUCTION))),
        new MissingDatabaseImplementationMessage(Collections.emptyList()));
  }
}
