/*
 * Stand-in for the IntelliJ platform's org.jetbrains.plugins.gradle.settings.GradleProjectSettings (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.plugins.gradle.settings;

/** The Gradle settings of one linked Gradle project. */
public class GradleProjectSettings {
  private final String externalProjectPath;
  private final DistributionType distributionType;
  private final String gradleHome;

  public GradleProjectSettings(String externalProjectPath, DistributionType distributionType, String gradleHome) {
    this.externalProjectPath = externalProjectPath;
    this.distributionType = distributionType;
    this.gradleHome = gradleHome;
  }

  public String getExternalProjectPath() {
    return externalProjectPath;
  }

  public DistributionType getDistributionType() {
    return distributionType;
  }

  public String getGradleHome() {
    return gradleHome;
  }
}
