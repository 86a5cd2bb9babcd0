/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.plugins.PluginManagerCore (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.plugins;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Knows the loaded plug-ins. */
public final class PluginManagerCore {
  private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<>();
  private static final Logger LOG = Logger.getInstance("#com.intellij.ide.plugins.PluginManager");

  private PluginManagerCore() {
  }

  public static Logger getLogger() {
    return LOG;
  }

  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    return id == null ? null : PLUGINS.get(id);
  }

  public static IdeaPluginDescriptor[] getPlugins() {
    return PLUGINS.values().toArray(new IdeaPluginDescriptor[0]);
  }

  /** The host registers each plug-in it loads. */
  public static void register(IdeaPluginDescriptor descriptor) {
    PLUGINS.put(descriptor.getPluginId(), descriptor);
  }
}
