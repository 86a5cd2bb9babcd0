/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.plugins.PluginInstaller (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Installs and uninstalls plug-ins; tells the listeners. */
public final class PluginInstaller {
  private static final List<PluginStateListener> LISTENERS = new CopyOnWriteArrayList<>();

  private PluginInstaller() {
  }

  public static void addStateListener(PluginStateListener listener) {
    LISTENERS.add(listener);
  }

  /** The host tells the listeners that the plug-in is being uninstalled. */
  public static void uninstall(IdeaPluginDescriptor descriptor) {
    LISTENERS.forEach(l -> l.uninstall(descriptor));
  }
}
