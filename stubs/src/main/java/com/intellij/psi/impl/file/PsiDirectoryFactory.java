/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.impl.file.PsiDirectoryFactory (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.impl.file;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

/** Makes the PSI of folders. */
public class PsiDirectoryFactory {
  private final Project project;

  public PsiDirectoryFactory(Project project) {
    this.project = project;
  }

  public static PsiDirectoryFactory getInstance(Project project) {
    return project.getService(PsiDirectoryFactory.class);
  }

  public PsiDirectory createDirectory(VirtualFile file) {
    return PsiManager.getInstance(project).findDirectory(file);
  }
}
