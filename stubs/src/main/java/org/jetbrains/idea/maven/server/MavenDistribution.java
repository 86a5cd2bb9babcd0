/*
 * Stand-in for the IntelliJ platform's org.jetbrains.idea.maven.server.MavenDistribution (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.idea.maven.server;

import com.intellij.openapi.project.Project;
import java.io.File;

/** The Maven the project is built with: the one at MAVEN_HOME (or maven.home). */
public class MavenDistribution {
  private final String version;

  private MavenDistribution(String version) {
    this.version = version;
  }

  /** The Maven at MAVEN_HOME, known by its lib/maven-core-X.jar; null when there is none. */
  public static MavenDistribution fromSettings(Project project) {
    String home = System.getProperty("maven.home", System.getenv("MAVEN_HOME"));
    File[] libs = home == null ? null : new File(home, "lib").listFiles();
    if (libs == null) {
      return null;
    }
    for (File f : libs) {
      String n = f.getName();
      if (n.startsWith("maven-core-") && n.endsWith(".jar")) {
        return new MavenDistribution(n.substring("maven-core-".length(), n.length() - ".jar".length()));
      }
    }
    return null;
  }

  public String getVersion() {
    return version;
  }
}
