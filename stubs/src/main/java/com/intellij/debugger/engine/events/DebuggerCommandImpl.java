/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.engine.events.DebuggerCommandImpl (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger.engine.events;

import com.intellij.debugger.impl.PrioritizedTask;

/** A command run on the debugger's thread. */
public abstract class DebuggerCommandImpl {
  private final PrioritizedTask.Priority priority;

  protected DebuggerCommandImpl(PrioritizedTask.Priority priority) {
    this.priority = priority;
  }

  protected abstract void action() throws Exception;

  public final void run() throws Exception {
    action();
  }

  public PrioritizedTask.Priority getPriority() {
    return priority;
  }
}
