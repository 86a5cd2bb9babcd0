/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.vfs.VfsUtilCore (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.vfs;

import java.util.Collection;

/** File helpers. */
public class VfsUtilCore {
  /** Whether the file is one of the roots or lies below one. */
  public static boolean isUnder(VirtualFile file, Collection<VirtualFile> roots) {
    for (VirtualFile f = file; f != null; f = f.getParent()) {
      if (roots.contains(f)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    for (VirtualFile f = strict ? file.getParent() : file; f != null; f = f.getParent()) {
      if (f.equals(ancestor)) {
        return true;
      }
    }
    return false;
  }
}
