package com.zalviren.tir.steps.base.stubbing;

/** One visit per kind of {@link ArgumentMatcher}. */
public interface ArgumentMatcherVisitor<T> {
  T visit(TypedArgument argument);

  T visit(ValueArgument argument);
}
