package com.zalviren.cover.commons.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Objects;

/**
 * A library the project under test depends on (or should depend on): a display name, its Maven
 * coordinates, a version and the scope it is needed in.
 */
public final class Dependency {
  @JsonProperty("name") private final String name;
  @JsonProperty("groupId") private final String groupId;
  @JsonProperty("artifactId") private final String artifactId;
  @JsonProperty("version") private final Semver version;
  @JsonProperty("scope") private final DependencyScope scope;

  @JsonCreator
  public Dependency(
      @JsonProperty("name") String name,
      @JsonProperty("groupId") String groupId,
      @JsonProperty("artifactId") String artifactId,
      @JsonProperty("version") Semver version,
      @JsonProperty("scope") DependencyScope scope) {
    this.name = name;
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.scope = scope;
  }

  @JsonIgnore
  public String getName() {
    return name;
  }

  @JsonIgnore
  public String getGroupId() {
    return groupId;
  }

  @JsonIgnore
  public String getArtifactId() {
    return artifactId;
  }

  @JsonIgnore
  public Semver getVersion() {
    return version;
  }

  /** The same dependency at another version. */
  public Dependency withVersion(Semver otherVersion) {
    return new Dependency(name, groupId, artifactId, otherVersion, scope);
  }

  /** The scope the dependency is needed in. */
  @JsonIgnore
  public DependencyScope getBuildContext() {
    return scope;
  }

  /** The Gradle configuration that adds the dependency in its scope. */
  @JsonIgnore
  public String getGradleImplementation() {
    return scope == DependencyScope.TEST ? "testImplementation" : "implementation";
  }

  /** The Maven scope that adds the dependency in its scope. */
  @JsonIgnore
  public String getMavenScope() {
    return scope == DependencyScope.TEST ? "test" : "compile";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Dependency)) {
      return false;
    }
    Dependency that = (Dependency) o;
    return Objects.equals(name, that.name)
        && Objects.equals(groupId, that.groupId)
        && Objects.equals(artifactId, that.artifactId)
        && Objects.equals(version, that.version)
        && scope == that.scope;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, groupId, artifactId, version, scope);
  }

  /** For example "junit:junit:4.13.2". */
  @Override
  public String toString() {
    return groupId + ":" + artifactId + ":" + version;
  }
}
