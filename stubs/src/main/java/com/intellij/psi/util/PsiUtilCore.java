/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.util.PsiUtilCore (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;

/** PSI helpers. */
public final class PsiUtilCore {
  private PsiUtilCore() {
  }

  public static VirtualFile getVirtualFile(PsiElement element) {
    if (element == null) {
      return null;
    }
    if (element instanceof PsiFileSystemItem) {
      return ((PsiFileSystemItem) element).getVirtualFile();
    }
    PsiFile file = element.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }
}
