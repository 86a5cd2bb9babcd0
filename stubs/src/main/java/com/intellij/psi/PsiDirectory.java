/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiDirectory (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Directory of a Java source. */
public interface PsiDirectory extends PsiFileSystemItem {
  PsiFile[] getFiles();
  PsiDirectory[] getSubdirectories();
  PsiFile findFile(String name);
  PsiDirectory getParentDirectory();
  PsiDirectory findSubdirectory(String name);
  PsiDirectory createSubdirectory(String name);
  PsiFile createFile(String name);
}
