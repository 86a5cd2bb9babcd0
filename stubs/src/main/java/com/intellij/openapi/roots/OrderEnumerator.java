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

  public OrderEnumerator productionOnly() {
    return this;
  }

  /** The module's output folder and the class path it was opened with. */
  public VirtualFile[] getClassesRoots() {
    return ((HostModule) module).getClassesRoots();
  }
}
