/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.engine.DebugProcessImpl (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.events.DebuggerCommandImpl;

/** A debug session's process. */
public class DebugProcessImpl {
  /** The debugger's thread. */
  public static class ManagerThread {
    public void invokeAndWait(DebuggerCommandImpl command) {
      try {
        command.run();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private final ManagerThread thread = new ManagerThread();

  public ManagerThread getManagerThread() {
    return thread;
  }
}
