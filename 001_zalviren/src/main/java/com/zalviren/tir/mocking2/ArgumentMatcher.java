package com.zalviren.tir.mocking2;

/**
 * Represents how to check whether an argument passed to a mocked method
 * matches.
 */
public interface ArgumentMatcher<T> {
  <U> U accept(ArgumentMatcherVisitor<T, U> v);
}
