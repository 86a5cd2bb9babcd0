/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.module.Module;
import java.nio.file.Files;
import java.nio.file.Path;

/** Which external build system (Maven, Gradle) a module was imported from. */
public class ExternalSystemModulePropertyManager {
  private final Module module;

  private ExternalSystemModulePropertyManager(Module module) {
    this.module = module;
  }

  public static ExternalSystemModulePropertyManager getInstance(Module module) {
    return new ExternalSystemModulePropertyManager(module);
  }

  /** "GRADLE" or "MAVEN" by the build file in the project folder; null for neither. */
  public String getExternalSystemId() {
    String base = module.getProject().getBasePath();
    if (base == null) {
      return null;
    }
    Path dir = Path.of(base);
    if (Files.exists(dir.resolve("build.gradle")) || Files.exists(dir.resolve("build.gradle.kts"))) {
      return "GRADLE";
    }
    if (Files.exists(dir.resolve("pom.xml"))) {
      return "MAVEN";
    }
    return null;
  }
}
