/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.ContentFolder (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

/** A folder inside a content root. */
public interface ContentFolder {
  VirtualFile getFile();

  String getUrl();
}
