/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.ConfigurationTypeUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import com.intellij.host.HostExtensions;

/** Finds the registered configuration types. */
public final class ConfigurationTypeUtil {
  private ConfigurationTypeUtil() {
  }

  /** The registered instance of the type, or null when none is registered. */
  public static <T extends ConfigurationType> T findConfigurationType(Class<T> type) {
    return HostExtensions.find(type);
  }
}
