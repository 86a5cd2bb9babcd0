/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiFile (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;

/** A File of a Java source. */
public interface PsiFile extends PsiFileSystemItem {
  FileType getFileType();
  PsiElement findElementAt(int offset);
  PsiDirectory getContainingDirectory();
}
