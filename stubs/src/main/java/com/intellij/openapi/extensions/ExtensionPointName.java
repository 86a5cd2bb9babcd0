/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.extensions.ExtensionPointName (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.extensions;

import com.intellij.openapi.project.Project;
import java.util.Collections;
import java.util.List;

/** The name of an extension point; this host registers no extensions on the platform's own points. */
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

  public List<T> getExtensionList(Project project) {
    return Collections.emptyList();
  }
}
