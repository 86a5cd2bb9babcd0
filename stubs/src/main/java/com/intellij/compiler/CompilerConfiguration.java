/*
 * Stand-in for the IntelliJ platform's com.intellij.compiler.CompilerConfiguration (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

/** The compiler options of a project. */
public class CompilerConfiguration {
  private static final CompilerConfiguration INSTANCE = new CompilerConfiguration();

  public static CompilerConfiguration getInstance(Project project) {
    return INSTANCE;
  }

  /** The bytecode level of the module: the running JDK's. */
  public String getBytecodeTargetLevel(Module module) {
    return String.valueOf(Runtime.version().feature());
  }
}
