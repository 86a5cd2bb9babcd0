/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.ProjectRootManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

/** A project's roots and SDK. */
public abstract class ProjectRootManager {
  public static ProjectRootManager getInstance(Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public abstract ProjectFileIndex getFileIndex();

  public abstract Sdk getProjectSdk();

  /** The source folders of the project's modules whose kind is one of {@code types}. */
  public java.util.List<com.intellij.openapi.vfs.VirtualFile> getModuleSourceRoots(
      java.util.Set<org.jetbrains.jps.model.java.JavaSourceRootType> types) {
    java.util.List<com.intellij.openapi.vfs.VirtualFile> roots = new java.util.ArrayList<>();
    for (com.intellij.openapi.module.Module m : com.intellij.openapi.module.ModuleManager.getInstance(getProject()).getModules()) {
      for (ContentEntry e : ModuleRootManager.getInstance(m).getContentEntries()) {
        e.getSourceFolders(types).forEach(f -> roots.add(f.getFile()));
      }
    }
    return roots;
  }

  /** The project these roots belong to. */
  protected abstract com.intellij.openapi.project.Project getProject();
}
