package com.zalviren.cover.commons.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility for topological sorting of graphs. Node edges are represented as a map from every known
 * node to all of its outgoing edges. The input edges must not have cycles. Edge targets that are
 * not keys of the map are skipped.
 */
public final class TopologicalSorter<Node> {
  private final Map<Node, Set<Node>> edges;

  private final Set<Node> unvisited;
  private final List<Node> sorted;

  public TopologicalSorter(final Map<Node, Set<Node>> edges) {
    this.edges = edges;

    // The insertion order of the map's key set decides which node each new traversal starts from.
    this.unvisited = new LinkedHashSet<>(edges.keySet());
    this.sorted = new ArrayList<>(edges.size());
  }

  /**
   * Every node comes after all nodes reachable from it. The returned list is the internal field,
   * and a second call returns it unchanged.
   */
  public final List<Node> sort() {
    while (!unvisited.isEmpty()) {
      visit(unvisited.iterator().next());
    }
    return sorted;
  }

  /*
   * Helpers
   */

  private void visit(final Node node) {
    // Skip nodes that were already visited
    if (!unvisited.contains(node)) {
      // Edge targets that are not map keys were never in unvisited, so they also return here.
      return;
    }

    // Mark as visited upfront so a cycle can't recurse forever
    unvisited.remove(node);

    // Emit the node after all edges have been visited
    final Set<Node> children = edges.get(node);
    // A key mapped to a null set throws here. Recursion depth grows with the longest path.
    for (final Node child : children) {
      visit(child);
    }
    sorted.add(node);
  }
}
