/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.JdtPsiFiles;

/** Gives the PSI of a project's files. */
public class PsiManager {
  private final Project project;

  public PsiManager(Project project) {
    this.project = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  public Project getProject() {
    return project;
  }

  public PsiFile findFile(VirtualFile file) {
    return JdtPsiFiles.of(project).findFile(file);
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    return JdtPsiFiles.of(project).findDirectory(file);
  }
}
