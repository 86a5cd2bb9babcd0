/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.ModuleRootManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;

/** A module's roots: content, sources, tests and SDK. */
public abstract class ModuleRootManager {
  public static ModuleRootManager getInstance(Module module) {
    return module.getService(ModuleRootManager.class);
  }

  public abstract Module getModule();

  public abstract ContentEntry[] getContentEntries();

  public abstract Sdk getSdk();

  public abstract ModifiableRootModel getModifiableModel();

  public VirtualFile[] getContentRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (ContentEntry e : getContentEntries()) {
      roots.add(e.getFile());
    }
    return roots.toArray(new VirtualFile[0]);
  }

  public VirtualFile[] getExcludeRoots() {
    return new VirtualFile[0];
  }

  /** Source roots, with the test roots when asked. */
  public VirtualFile[] getSourceRoots(boolean includingTests) {
    List<VirtualFile> roots = new ArrayList<>();
    for (ContentEntry e : getContentEntries()) {
      for (SourceFolder f : e.getSourceFolders()) {
        if ((includingTests || !f.isTestSource()) && f.getFile() != null) {
          roots.add(f.getFile());
        }
      }
    }
    return roots.toArray(new VirtualFile[0]);
  }

  /** The source roots of the kind. */
  public List<VirtualFile> getSourceRoots(org.jetbrains.jps.model.java.JavaSourceRootType type) {
    List<VirtualFile> roots = new ArrayList<>();
    for (ContentEntry e : getContentEntries()) {
      for (SourceFolder f : e.getSourceFolders(type)) {
        if (f.getFile() != null) {
          roots.add(f.getFile());
        }
      }
    }
    return roots;
  }

  public VirtualFile[] getSourceRoots() {
    return getSourceRoots(true);
  }

  public OrderEnumerator orderEntries() {
    return OrderEnumerator.orderEntries(getModule());
  }
}
