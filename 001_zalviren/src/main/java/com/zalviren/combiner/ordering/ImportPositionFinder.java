package com.zalviren.combiner.ordering;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Places a node in lexicographic order of its key: after the last node whose key does not sort
 * after it. Used for imports, and as the order of tests when nothing better is known.
 *
 * @param <T> the kind of node placed
 */
public final class ImportPositionFinder<T> implements PositionFinder<T> {

  /**
   * Orders nodes by their keys.
   */
  public static <T> Comparator<T> comparator(final Function<T, String> keyOf) {
    return Comparator.comparing(keyOf);
  }

  @Override
  public Optional<T> findPredecessor(
      final T node, final List<T> candidates, final Function<T, String> keyOf) {
    final String key = keyOf.apply(node);
    T predecessor = null;
    for (T candidate : candidates) {
      if (keyOf.apply(candidate).compareTo(key) <= 0) {
        predecessor = candidate;
      }
    }
    return Optional.ofNullable(predecessor);
  }
}
