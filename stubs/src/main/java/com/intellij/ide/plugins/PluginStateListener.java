/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.plugins.PluginStateListener (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.plugins;

/** Told when a plug-in is installed or uninstalled. */
public interface PluginStateListener {
  void install(IdeaPluginDescriptor descriptor);

  void uninstall(IdeaPluginDescriptor descriptor);
}
