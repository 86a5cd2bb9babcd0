/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.ProjectFileIndex (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

/** Tells where a file lies in a project. */
public interface ProjectFileIndex {
  Module getModuleForFile(VirtualFile file);

  VirtualFile getSourceRootForFile(VirtualFile file);

  VirtualFile getContentRootForFile(VirtualFile file);

  boolean isInSourceContent(VirtualFile file);

  boolean isInTestSourceContent(VirtualFile file);

  boolean isInContent(VirtualFile file);
}
