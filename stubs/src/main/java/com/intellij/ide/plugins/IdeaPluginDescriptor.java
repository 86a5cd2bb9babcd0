/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.plugins.IdeaPluginDescriptor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.nio.file.Path;

/** A loaded plug-in: its id, version and place. */
public interface IdeaPluginDescriptor {
  PluginId getPluginId();

  String getVersion();

  String getName();

  Path getPluginPath();

  ClassLoader getPluginClassLoader();
}
