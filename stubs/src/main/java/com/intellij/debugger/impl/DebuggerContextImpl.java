/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.impl.DebuggerContextImpl (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger.impl;

import com.intellij.debugger.engine.DebugProcessImpl;

/** The current debug session; this host debugs nothing, so it has no process. */
public class DebuggerContextImpl {
  public DebugProcessImpl getDebugProcess() {
    return null;
  }
}
