/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.ModifiableRootModel (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

/** A changeable copy of a module's roots; committed or disposed. */
public class ModifiableRootModel {
  private final Module module;
  private final ContentEntry[] entries;
  private boolean disposed;

  public ModifiableRootModel(Module module, ContentEntry[] entries) {
    this.module = module;
    this.entries = entries;
  }

  public Module getModule() {
    return module;
  }

  public ContentEntry[] getContentEntries() {
    return entries;
  }

  public void commit() {
    disposed = true;
  }

  public void dispose() {
    disposed = true;
  }

  public boolean isDisposed() {
    return disposed;
  }
}
