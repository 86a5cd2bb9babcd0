/*
 * Stand-in for the IntelliJ platform's com.intellij.buildsystem.model.unified.UnifiedDependency (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.buildsystem.model.unified;

import java.util.Objects;

/** A dependency as any build system declares it: coordinates and scope. */
public class UnifiedDependency {
  private final UnifiedCoordinates coordinates;
  private final String scope;

  public UnifiedDependency(String groupId, String artifactId, String version, String scope) {
    this.coordinates = new UnifiedCoordinates(groupId, artifactId, version);
    this.scope = scope;
  }

  public UnifiedCoordinates getCoordinates() {
    return coordinates;
  }

  public String getScope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UnifiedDependency)) {
      return false;
    }
    UnifiedDependency d = (UnifiedDependency) o;
    return Objects.equals(coordinates.getGroupId(), d.coordinates.getGroupId())
        && Objects.equals(coordinates.getArtifactId(), d.coordinates.getArtifactId())
        && Objects.equals(coordinates.getVersion(), d.coordinates.getVersion()) && Objects.equals(scope, d.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(coordinates.getGroupId(), coordinates.getArtifactId(), coordinates.getVersion(), scope);
  }

  @Override
  public String toString() {
    return coordinates.getGroupId() + ":" + coordinates.getArtifactId() + ":" + coordinates.getVersion()
        + (scope == null ? "" : " (" + scope + ")");
  }
}
