/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configurations.ConfigurationType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configurations;

import javax.swing.Icon;

/** A kind of run configuration (registered in plugin.xml). */
public interface ConfigurationType {
  String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  String getId();

  ConfigurationFactory[] getConfigurationFactories();

  default boolean isDumbAware() {
    return false;
  }
}
