/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.JavaDirectoryService (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

/** Java facts about folders. */
public class JavaDirectoryService {
  private static final JavaDirectoryService INSTANCE = new JavaDirectoryService();

  public static JavaDirectoryService getInstance() {
    return INSTANCE;
  }

  /** The package a source folder stands for, or null outside the source roots. */
  public PsiPackage getPackage(PsiDirectory dir) {
    VirtualFile f = dir.getVirtualFile();
    VirtualFile root = ProjectRootManager.getInstance(dir.getProject()).getFileIndex().getSourceRootForFile(f);
    if (root == null) {
      return null;
    }
    String rel = root.toNioPath().relativize(f.toNioPath()).toString().replace(java.io.File.separatorChar, '.');
    return JavaPsiFacade.getInstance(dir.getProject()).findPackage(rel);
  }

  public PsiClass[] getClasses(PsiDirectory dir) {
    java.util.List<PsiClass> result = new java.util.ArrayList<>();
    for (PsiFile f : dir.getFiles()) {
      if (f instanceof PsiJavaFile) {
        result.addAll(java.util.Arrays.asList(((PsiJavaFile) f).getClasses()));
      }
    }
    return result.toArray(new PsiClass[0]);
  }
}
