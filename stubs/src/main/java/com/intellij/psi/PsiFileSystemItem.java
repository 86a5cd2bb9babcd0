/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiFileSystemItem (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

/** A FileSystemItem of a Java source. */
public interface PsiFileSystemItem extends PsiNamedElement {
  VirtualFile getVirtualFile();
  boolean isDirectory();
}
