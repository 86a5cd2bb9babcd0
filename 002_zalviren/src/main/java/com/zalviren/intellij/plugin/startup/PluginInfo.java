package com.zalviren.intellij.plugin.startup;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;

/**
 * The plug-in's id and version as the host loaded it (from plugin.xml), and its edition.
 */
public final class PluginInfo {

  /** The id plugin.xml gives the plug-in. */
  public static final String PLUGIN_ID = "com.zalviren.cover";

  private PluginInfo() {
  }

  /** The loaded plug-in's version, or "unknown" when the host has not loaded it. */
  public static String getVersion() {
    final IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID));
    return plugin == null || plugin.getVersion() == null ? "unknown" : plugin.getVersion();
  }

  /** The community edition is the plug-in loaded under its id with "Community" in its name. */
  public static boolean isCommunityEdition() {
    final IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID));
    return plugin != null && plugin.getName() != null && plugin.getName().contains("Community");
  }
}
