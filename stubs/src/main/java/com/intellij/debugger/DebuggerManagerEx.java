/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.DebuggerManagerEx (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger;

import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.openapi.project.Project;

/** A project's debugger. */
public class DebuggerManagerEx {
  private static final DebuggerManagerEx INSTANCE = new DebuggerManagerEx();

  public static DebuggerManagerEx getInstanceEx(Project project) {
    return INSTANCE;
  }

  public DebuggerContextImpl getContext() {
    return new DebuggerContextImpl();
  }
}
