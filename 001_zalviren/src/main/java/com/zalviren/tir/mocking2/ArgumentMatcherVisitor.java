package com.zalviren.tir.mocking2;

/**
 * An abstract visitor class which can handle all the types of
 * {@link ArgumentMatcher}.
 */
public interface ArgumentMatcherVisitor<T, U> {
  /**
   * One method per matcher kind; ArgumentMatcherTranslator turns each into a proxy matcher.
   */
  U visitEquals(EqualsMatcher<T> matcher);

  U visitType(TypeMatcher<T> matcher);
}
