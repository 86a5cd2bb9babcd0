/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.search.GlobalSearchScope (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Arrays;
import java.util.List;

/** The files a search looks at: a project's or a module's sources. */
public class GlobalSearchScope {
  private final Project project;
  private final List<VirtualFile> roots;

  protected GlobalSearchScope(Project project, List<VirtualFile> roots) {
    this.project = project;
    this.roots = roots;
  }

  public static GlobalSearchScope projectScope(Project project) {
    return new GlobalSearchScope(project, null);
  }

  public static GlobalSearchScope moduleScope(Module module) {
    return new GlobalSearchScope(module.getProject(),
        Arrays.asList(ModuleRootManager.getInstance(module).getSourceRoots(true)));
  }

  public static GlobalSearchScope moduleRuntimeScope(Module module, boolean includeTests) {
    return new GlobalSearchScope(module.getProject(),
        Arrays.asList(ModuleRootManager.getInstance(module).getSourceRoots(includeTests)));
  }

  public static GlobalSearchScope moduleWithDependenciesScope(Module module) {
    return moduleScope(module);
  }

  public Project getProject() {
    return project;
  }

  public boolean contains(VirtualFile file) {
    if (roots == null) {
      return ProjectRootManager.getInstance(project).getFileIndex().isInContent(file);
    }
    return VfsUtilCore.isUnder(file, roots);
  }
}
