/*
 * Reports a dependency found at an unsupported version together with the version to use instead,
 * and can be turned to and from JSON. The upgrade flag is worked out once in the constructor from
 * the two dependencies and read through isUpgrade. The detail and checkValue fields stay mutable
 * and are set afterwards through the chained with-methods. getCheckValue prefers an explicit
 * checkValue and otherwise falls back to the unsupported dependency's text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class UnsupportedDependencyMessage extends EnvironmentMessage implements HealthCheckValue {

  public final boolean gradle;
  /**
   * Computed by willBeUpgrade at construction and serialized as the upgrade property through
   * isUpgrade.
   */
  private final boolean isUpgrade;
  public final Dependency unsupportedDependency;
  public final Dependency recommendedDependency;

  /**
   * The first two samples go from 4.6 to 4.12 of the same artifact, so isUpgrade is true. The
   * third recommends 5.3.23 over 6.0.6, so isUpgrade is false, and it sets an explicit checkValue.
   */
  public static List<UnsupportedDependencyMessage> createTestInstances() {
    return Arrays.asList(
        new UnsupportedDependencyMessage(
            true,
            new Dependency(
                "JUnit", "junit", "junit", new Semver("4.6", Semver.SemverType.LOOSE), DependencyScope.TEST),
            new Dependency(
                "JUnit", "junit", "junit", new Semver("4.12", Semver.SemverType.LOOSE), DependencyScope.TEST)),
        new UnsupportedDependencyMessage(
                false,
                new Dependency(
                    "JUnit", "junit", "junit", new Semver("4.6", Semver.SemverType.LOOSE), DependencyScope.TEST),
                new Dependency(
                    "JUnit", "junit", "junit", new Semver("4.12", Semver.SemverType.LOOSE), DependencyScope.TEST))
            .withDetail("Detail goes here."),
        new UnsupportedDependencyMessage(
            false,
            new Dependency(
                "Spring core", "spring", "spring-core",
                new Semver("6.0.6"), DependencyScope.PRODUCTION),
            new Dependency(
                "Spring core", "spring", "spring-core",
                new Semver("5.3.23"), DependencyScope.PRODUCTION),
            "5.3.23"));
  }

  @Nullable public String detail = null;
  @Nullable public String checkValue = null;

  /**
   * Entry point for JSON. The upgrade value read from JSON is not kept, because the delegated
   * constructor recomputes the flag from the two dependencies.
   */
  public UnsupportedDependencyMessage(
      @JsonProperty("gradle") boolean gradle,
      @JsonProperty("upgrade") boolean upgrade,
      @JsonProperty("unsupportedDependency") Dependency unsupportedDependency,
      @JsonProperty("recommendedDependency") Dependency recommendedDependency,
      @JsonProperty("checkValue") String checkValue) {
    this(gradle, unsupportedDependency, recommendedDependency, checkValue);
  }

  @JsonIgnore
  public UnsupportedDependencyMessage(
      boolean gradle, Dependency unsupportedDependency, Dependency recommendedDependency) {
    this(gradle, unsupportedDependency, recommendedDependency, null);
  }

  @JsonIgnore
  public UnsupportedDependencyMessage(
      boolean gradle,
      Dependency unsupportedDependency,
      Dependency recommendedDependency,
      @Nullable String checkValue) {
    this.gradle = gradle;
    // Both dependencies must be non-null here, since willBeUpgrade reads their artifact ids and
    // versions.
    this.isUpgrade = willBeUpgrade(unsupportedDependency, recommendedDependency);
    this.unsupportedDependency = unsupportedDependency;
    this.recommendedDependency = recommendedDependency;
    this.checkValue = checkValue;
  }

  @JsonProperty("upgrade")
  public boolean isUpgrade() {
    return isUpgrade;
  }

  @JsonIgnore
  private static boolean willBeUpgrade(
      Dependency unsupportedDependency, Dependency recommendedDependency) {
    // Different artifact ids count as an upgrade without any version comparison.
    if (!unsupportedDependency.getArtifactId().equals(recommendedDependency.getArtifactId())) {
      return true;
    }
    // For the same artifact, an equal or newer recommended version is an upgrade: 4.12 against 4.6
    // gives true, and 5.3.23 against 6.0.6 gives false.
    return recommendedDependency.getVersion().isGreaterThanOrEqualTo(unsupportedDependency.getVersion());
  }

  @JsonIgnore
  public UnsupportedDependencyMessage withDetail(final String detail) {
    this.detail = detail;
    return this;
  }

  @JsonIgnore
  public UnsupportedDependencyMessage withCheckValue(final String checkValue) {
    this.checkValue = checkValue;
    return this;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Dependency was found at an unsupported version: " + unsupportedDependency;
  }

  @Override
  @JsonIgnore
  public String getCheckValue() {
    // An explicit value from the constructor or withCheckValue takes precedence over the
    // dependency text.
    if (checkValue != null) {
      return checkValue;
    }
    return unsupportedDependency.toString();
  }
}
