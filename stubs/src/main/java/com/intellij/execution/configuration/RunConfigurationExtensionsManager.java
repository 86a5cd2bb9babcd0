/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configuration.RunConfigurationExtensionsManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configuration;

import com.intellij.execution.RunConfigurationExtension;
import com.intellij.openapi.extensions.ExtensionPointName;

/** Applies the run configuration extensions. */
public class RunConfigurationExtensionsManager {
  private final ExtensionPointName<RunConfigurationExtension> point;

  protected RunConfigurationExtensionsManager(ExtensionPointName<RunConfigurationExtension> point) {
    this.point = point;
  }

  public ExtensionPointName<RunConfigurationExtension> getExtensionPoint() {
    return point;
  }
}
