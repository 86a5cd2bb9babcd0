/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.extensions.PluginId (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The id of a plug-in. */
public final class PluginId {
  private static final Map<String, PluginId> IDS = new ConcurrentHashMap<>();
  private final String id;

  private PluginId(String id) {
    this.id = id;
  }

  public static PluginId getId(String id) {
    return IDS.computeIfAbsent(id, PluginId::new);
  }

  public String getIdString() {
    return id;
  }

  @Override
  public String toString() {
    return id;
  }
}
