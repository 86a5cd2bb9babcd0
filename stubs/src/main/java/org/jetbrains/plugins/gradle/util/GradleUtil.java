/*
 * Stand-in for the IntelliJ platform's org.jetbrains.plugins.gradle.util.GradleUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.plugins.gradle.util;

import java.nio.file.Files;
import java.nio.file.Path;

/** Gradle helpers. */
public final class GradleUtil {
  private GradleUtil() {
  }

  /** The project's gradle/wrapper/gradle-wrapper.properties, or null. */
  public static Path findDefaultWrapperPropertiesFile(String externalProjectPath) {
    if (externalProjectPath == null) {
      return null;
    }
    Path p = Path.of(externalProjectPath, "gradle", "wrapper", "gradle-wrapper.properties");
    return Files.exists(p) ? p : null;
  }
}
