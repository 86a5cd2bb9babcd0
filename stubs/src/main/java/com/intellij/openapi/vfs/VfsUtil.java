/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.vfs.VfsUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.vfs;

import java.nio.file.Path;

/** File helpers. */
public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findFile(Path path, boolean refresh) {
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }
}
