/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.RunConfigurationExtension (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import com.intellij.openapi.extensions.ExtensionPointName;

/** Extends run configurations (none in this host). */
public abstract class RunConfigurationExtension {
  public static final ExtensionPointName<RunConfigurationExtension> EP_NAME =
      ExtensionPointName.create("com.intellij.runConfigurationExtension");
}
