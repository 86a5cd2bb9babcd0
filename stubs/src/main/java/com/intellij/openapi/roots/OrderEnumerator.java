/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.OrderEnumerator (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.host.HostModule;

/** Enumerates a module's class path. */
public class OrderEnumerator {
  private final Module module;
  private boolean libraries = true;

  protected OrderEnumerator(Module module) {
    this.module = module;
  }

  public static OrderEnumerator orderEntries(Module module) {
    return new OrderEnumerator(module);
  }

  public OrderEnumerator recursively() {
    return this;
  }

  public OrderEnumerator withoutSdk() {
    return this;
  }

  /** Leaves out the libraries: only the module's own output stays. */
  public OrderEnumerator withoutLibraries() {
    libraries = false;
    return this;
  }

  public OrderEnumerator productionOnly() {
    return this;
  }

  /** The module's output folder and the class path it was opened with. */
  public VirtualFile[] getClassesRoots() {
    VirtualFile[] roots = ((HostModule) module).getClassesRoots();
    if (libraries) {
      return roots;
    }
    VirtualFile out = ((HostModule) module).getOutput(false);
    return out == null ? new VirtualFile[0] : new VirtualFile[] {out};
  }
}
