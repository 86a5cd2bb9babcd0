/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.CompilerModuleExtension (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.host.HostModule;

/** A module's output folders. */
public class CompilerModuleExtension {
  private final HostModule module;

  private CompilerModuleExtension(HostModule module) {
    this.module = module;
  }

  public static CompilerModuleExtension getInstance(Module module) {
    return new CompilerModuleExtension((HostModule) module);
  }

  public VirtualFile getCompilerOutputPath() {
    return module.getOutput(false);
  }

  public VirtualFile getCompilerOutputPathForTests() {
    return module.getOutput(true);
  }

  public String getCompilerOutputUrl() {
    return module.getOutputUrl(false);
  }

  public String getCompilerOutputUrlForTests() {
    return module.getOutputUrl(true);
  }
}
