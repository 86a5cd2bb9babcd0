/*
 * Stand-in for the IntelliJ platform's org.jetbrains.idea.maven.project.MavenProjectsManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.project.Project;
import java.nio.file.Files;
import java.nio.file.Path;

/** The project's Maven projects: the project folder, when it has a pom.xml. */
public class MavenProjectsManager {
  private final Project project;

  private MavenProjectsManager(Project project) {
    this.project = project;
  }

  public static MavenProjectsManager getInstance(Project project) {
    return new MavenProjectsManager(project);
  }

  public boolean isMavenizedProject() {
    return project.getBasePath() != null && Files.exists(Path.of(project.getBasePath(), "pom.xml"));
  }
}
