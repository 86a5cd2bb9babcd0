/*
 * Stand-in for the IntelliJ platform's com.intellij.externalSystem.ExternalDependencyModificator (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.externalSystem;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;

/** Edits the dependencies of one kind of build file. */
public interface ExternalDependencyModificator {
  ExtensionPointName<ExternalDependencyModificator> EP_NAME =
      ExtensionPointName.create("com.intellij.externalSystem.dependencyModifier");

  boolean supports(Module module);
}
