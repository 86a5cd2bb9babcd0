/*
 * Stand-in for the IntelliJ platform's com.intellij.util.graph.Graph (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.graph;

import java.util.Collection;

/** A graph of nodes. */
public interface Graph<N> {
  Collection<N> getNodes();
}
