/*
 * Stand-in for the IntelliJ platform's org.jetbrains.plugins.gradle.settings.GradleSettings (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.project.Project;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

/**
 * The project's linked Gradle projects: the project folder, when it has a Gradle build file
 * (wrapped when it has a wrapper, else the Gradle at GRADLE_HOME).
 */
public class GradleSettings {
  private final Project project;

  private GradleSettings(Project project) {
    this.project = project;
  }

  public static GradleSettings getInstance(Project project) {
    return new GradleSettings(project);
  }

  public Collection<GradleProjectSettings> getLinkedProjectsSettings() {
    if (project.getBasePath() == null) {
      return Collections.emptyList();
    }
    Path base = Path.of(project.getBasePath());
    if (!Files.exists(base.resolve("build.gradle")) && !Files.exists(base.resolve("build.gradle.kts"))) {
      return Collections.emptyList();
    }
    boolean wrapped = Files.exists(base.resolve("gradle/wrapper/gradle-wrapper.properties"));
    return Collections.singletonList(new GradleProjectSettings(base.toString(),
        wrapped ? DistributionType.DEFAULT_WRAPPED : DistributionType.LOCAL, System.getenv("GRADLE_HOME")));
  }
}
