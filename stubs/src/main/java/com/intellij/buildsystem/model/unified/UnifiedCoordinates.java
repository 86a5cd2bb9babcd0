/*
 * Stand-in for the IntelliJ platform's com.intellij.buildsystem.model.unified.UnifiedCoordinates (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.buildsystem.model.unified;

/** A dependency's group, artifact and version. */
public class UnifiedCoordinates {
  private final String groupId;
  private final String artifactId;
  private final String version;

  public UnifiedCoordinates(String groupId, String artifactId, String version) {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }
}
