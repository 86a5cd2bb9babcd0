/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.tree.IElementType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.tree;

/** A kind of token or node. */
public class IElementType {
  private final String debugName;

  public IElementType(String debugName) {
    this.debugName = debugName;
  }

  @Override
  public String toString() {
    return debugName;
  }
}
