package com.zalviren.combiner.ordering;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Picks the node after which a new node is inserted into an ordered list of nodes.
 *
 * @param <T> the kind of node placed
 */
@FunctionalInterface
public interface PositionFinder<T> {
  /**
   * Finds the predecessor of node among candidates; empty places the node first.
   *
   * @param node the node to place
   * @param candidates the nodes already in the list, in their order
   * @param keyOf the key each node is ordered by
   * @return the candidate to insert after, or empty
   */
  Optional<T> findPredecessor(T node, List<T> candidates, Function<T, String> keyOf);
}
