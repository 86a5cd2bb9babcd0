package com.zalviren.cover.commons.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the topological search algorithm, sorting the generic Node graph such
 * that dependencies are listed before their dependants.
 *
 * @param <Node> the type of nodes in the graph to sort.
 */
public final class TopologicalSorter<Node> {

  private final Map<Node, Set<Node>> graph;
  private final Set<Node> unvisited;
  private final List<Node> sorted;

  public TopologicalSorter(Map<Node, Set<Node>> graph) {
    this.graph = graph;
    // Insertion order of the map's keys decides the starting nodes, so the same map order gives
    // the same result.
    this.unvisited = new LinkedHashSet<>(graph.keySet());
    this.sorted = new ArrayList<>(graph.size());
  }

  /**
   * The internal list is returned; a second call finds nothing unvisited and returns the same list
   * unchanged.
   */
  public final List<Node> sort() {
    while (!unvisited.isEmpty()) {
      visit(unvisited.iterator().next());
    }

    return sorted;
  }

  private void visit(Node node) {
    // Nodes are removed before their dependencies are walked, so a cycle stops here instead of
    // recursing forever. A dependency that is not a map key is skipped and never appears in the
    // output.
    if (!unvisited.contains(node)) {
      return;
    }
    unvisited.remove(node);

    // Every key must map to a non-null set. Example: {a: {b}, b: {}} sorts to [b, a].
    for (Node dependency : graph.get(node)) {
      visit(dependency);
    }

    sorted.add(node);
  }
}
