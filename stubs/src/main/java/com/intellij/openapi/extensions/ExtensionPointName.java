/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.extensions.ExtensionPointName (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.extensions;

import com.intellij.externalSystem.ExternalDependencyModificator;
import com.intellij.openapi.project.Project;
import java.util.Collections;
import java.util.List;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

/**
 * The name of an extension point; of the platform's own points this host fills one: its Maven
 * support's dependency modifier, which edits the pom.xml of a Maven project.
 */
public final class ExtensionPointName<T> {
  private final String name;

  private ExtensionPointName(String name) {
    this.name = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return name;
  }

  public List<T> getExtensionList() {
    return Collections.emptyList();
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList(Project project) {
    if (name.equals("com.intellij.externalSystem.dependencyModifier")) {
      return List.of((T) (ExternalDependencyModificator) module ->
          MavenProjectsManager.getInstance(project).isMavenizedProject());
    }
    return Collections.emptyList();
  }
}
