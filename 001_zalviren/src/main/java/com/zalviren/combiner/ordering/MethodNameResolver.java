package com.zalviren.combiner.ordering;

/**
 * Gives the position finder that places the tests of a method under test.
 *
 * @param <T> the kind of node placed
 */
@FunctionalInterface
public interface MethodNameResolver<T> {
  /**
   * The finder for the tests of the named method under test.
   *
   * @param methodQualifiedName qualified name of the method under test
   * @return the finder placing its tests
   */
  PositionFinder<T> finderFor(String methodQualifiedName);

  /**
   * Same as {@link #finderFor(String)}.
   */
  default PositionFinder<T> resolve(String methodQualifiedName) {
    return finderFor(methodQualifiedName);
  }
}
