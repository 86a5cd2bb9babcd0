/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.module.ModuleManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

/** Knows a project's modules. */
public abstract class ModuleManager {
  public static ModuleManager getInstance(Project project) {
    return project.getService(ModuleManager.class);
  }

  public abstract Module[] getModules();

  public Module findModuleByName(String name) {
    for (Module m : getModules()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  /** The modules as a graph of their dependencies. */
  public com.intellij.util.graph.Graph<Module> moduleGraph() {
    java.util.List<Module> modules = java.util.Arrays.asList(getModules());
    return () -> modules;
  }

  /** Modules that depend on the given one; this host's modules depend on none of each other. */
  public java.util.List<Module> getModuleDependentModules(Module module) {
    return java.util.Collections.emptyList();
  }
}
