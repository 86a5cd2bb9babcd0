/*
 * Stand-in for the IntelliJ platform's org.jetbrains.plugins.gradle.service.GradleInstallationManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.plugins.gradle.service;

import java.io.File;

/** Facts about Gradle installations. */
public final class GradleInstallationManager {
  private GradleInstallationManager() {
  }

  /** The version of the Gradle at the home (from its lib/gradle-core-api-X.jar), or null. */
  public static String getGradleVersion(String gradleHome) {
    if (gradleHome == null) {
      return null;
    }
    File[] libs = new File(gradleHome, "lib").listFiles();
    if (libs == null) {
      return null;
    }
    for (File f : libs) {
      String n = f.getName();
      if (n.startsWith("gradle-core-api-") && n.endsWith(".jar")) {
        return n.substring("gradle-core-api-".length(), n.length() - ".jar".length());
      }
    }
    return null;
  }
}
