package com.zalviren.combiner.order;

import com.zalviren.combiner.ordering.ImportPositionFinder;
import com.zalviren.combiner.ordering.MethodNameResolver;
import com.zalviren.combiner.ordering.PositionFinder;

/**
 * Keeps tests in lexicographic order of their names, whatever method they test.
 *
 * @param <T> the kind of node placed
 */
public final class LexicographicParser<T> implements MethodNameResolver<T> {

  @Override
  public PositionFinder<T> finderFor(final String methodQualifiedName) {
    return new ImportPositionFinder<>();
  }
}
