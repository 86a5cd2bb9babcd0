/*
 * Carries three dependencies and turns them into a warning text and a health-check value; Jackson
 * rebuilds all three from JSON through the annotated constructor. getMessage names the core
 * dependency twice, once against the incompatible dependency and once against the compatible one.
 * getCheckValue reports only the incompatible dependency's version. Both getters are marked
 * @JsonIgnore, so serialized JSON holds just the three fields.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

/**
 * A {@link EnvironmentMessage} identifying incompatibility between a Spring Core package issued by
 * the project and a Spring dependency that expects a different version.
 */
public class SpringCoreIncompatibleMessage extends EnvironmentMessage implements HealthCheckValue {
  /**
   * Printed twice in the message, while the other two dependencies each appear once.
   */
  public final Dependency coreDependency;
  public final Dependency incompatibleDependency;
  public final Dependency compatibleDependency;

  public SpringCoreIncompatibleMessage(
      @JsonProperty("coreDependency") Dependency coreDependency,
      @JsonProperty("incompatibleDependency") Dependency incompatibleDependency,
      @JsonProperty("compatibleDependency") Dependency compatibleDependency) {
    this.coreDependency = coreDependency;
    this.incompatibleDependency = incompatibleDependency;
    this.compatibleDependency = compatibleDependency;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Each Dependency is rendered by its own toString through %s, and the text begins with a line
    // break. For the test instance this sets Spring Core against the 2.0.2 Spring Boot and
    // suggests the 2.6.2 one.
    return String.format(
        "\nString value: %s may not be compatible with %s;\n%s is better suited with: %s.",
        coreDependency, incompatibleDependency, coreDependency, compatibleDependency);
  }

  static List<SpringCoreIncompatibleMessage> createTestInstances() {
    return Collections.singletonList(
        new SpringCoreIncompatibleMessage(
            new Dependency(
                "Spring Core",
                "org.springframework",
                "spring-core",
                new Semver("5.1.2"),
                DependencyScope.PRODUCTION),
            new Dependency(
                "Spring Boot",
                "org.springframework.boot",
                "spring-boot",
                new Semver("2.0.2"),
                DependencyScope.PRODUCTION),
            new Dependency(
                "Spring Boot",
                "org.springframework.boot",
                "spring-boot",
                new Semver("2.6.2"),
                DependencyScope.PRODUCTION)));
  }

  @JsonIgnore
  @Override
  public String getCheckValue() {
    // Yields the Semver's string form, so "2.0.2" for the test instance. A null
    // incompatibleDependency throws NullPointerException here.
    return incompatibleDependency.getVersion().toString();
  }
}
