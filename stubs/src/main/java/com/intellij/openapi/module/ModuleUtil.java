/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.module.ModuleUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

/** Finds the module of a file. */
public class ModuleUtil {
  public static Module findModuleForFile(VirtualFile file, Project project) {
    return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(file);
  }

  public static Module findModuleForPsiElement(PsiElement element) {
    com.intellij.psi.PsiFile file = element.getContainingFile();
    if (file == null || file.getVirtualFile() == null) {
      return null;
    }
    return findModuleForFile(file.getVirtualFile(), element.getProject());
  }
}
