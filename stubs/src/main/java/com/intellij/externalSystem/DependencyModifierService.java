/*
 * Stand-in for the IntelliJ platform's com.intellij.externalSystem.DependencyModifierService (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.externalSystem;

import com.intellij.buildsystem.model.DeclaredDependency;
import com.intellij.buildsystem.model.unified.UnifiedDependency;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and edits the dependencies a module's Maven pom.xml declares (the host edits Maven poms
 * only; other build files have no declared dependencies here).
 */
public class DependencyModifierService {
  private static final Pattern DEPENDENCY = Pattern.compile(
      "<dependency>\\s*<groupId>([^<]*)</groupId>\\s*<artifactId>([^<]*)</artifactId>"
          + "(?:\\s*<version>([^<]*)</version>)?(?:\\s*<scope>([^<]*)</scope>)?\\s*</dependency>");
  private final Project project;

  public DependencyModifierService(Project project) {
    this.project = project;
  }

  private Path pom() {
    return project.getBasePath() == null ? null : Path.of(project.getBasePath(), "pom.xml");
  }

  public List<DeclaredDependency> declaredDependencies(Module module) {
    List<DeclaredDependency> result = new ArrayList<>();
    Path pom = pom();
    if (pom == null || !Files.exists(pom)) {
      return result;
    }
    Matcher m = DEPENDENCY.matcher(read(pom));
    while (m.find()) {
      result.add(new DeclaredDependency(new UnifiedDependency(m.group(1), m.group(2), m.group(3), m.group(4))));
    }
    return result;
  }

  /** Adds the dependency before the closing tag of the pom's dependencies. */
  public void addDependency(Module module, UnifiedDependency dependency) {
    Path pom = pom();
    String text = read(pom);
    int at = text.lastIndexOf("</dependencies>");
    if (at < 0) {
      throw new IllegalStateException("no <dependencies> in " + pom);
    }
    write(pom, text.substring(0, at) + xml(dependency) + text.substring(at));
  }

  /** Replaces the declaration of the old dependency with the new one. */
  public void updateDependency(Module module, UnifiedDependency oldDependency, UnifiedDependency newDependency) {
    Path pom = pom();
    String text = read(pom);
    Matcher m = DEPENDENCY.matcher(text);
    while (m.find()) {
      if (m.group(1).equals(oldDependency.getCoordinates().getGroupId())
          && m.group(2).equals(oldDependency.getCoordinates().getArtifactId())) {
        write(pom, text.substring(0, m.start()) + xml(newDependency).trim() + text.substring(m.end()));
        return;
      }
    }
  }

  private static String xml(UnifiedDependency d) {
    return "  <dependency>\n      <groupId>" + d.getCoordinates().getGroupId() + "</groupId>\n      <artifactId>"
        + d.getCoordinates().getArtifactId() + "</artifactId>\n"
        + (d.getCoordinates().getVersion() == null ? "" : "      <version>" + d.getCoordinates().getVersion() + "</version>\n")
        + (d.getScope() == null ? "" : "      <scope>" + d.getScope() + "</scope>\n") + "    </dependency>\n  ";
  }

  private static String read(Path p) {
    try {
      return Files.readString(p);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void write(Path p, String text) {
    try {
      Files.writeString(p, text);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
