package com.zalviren.tir.steps.base.stubbing;

/** Which arguments a stubbed or verified call matches: any of a type, or one value. */
public interface ArgumentMatcher {
  <T> T accept(ArgumentMatcherVisitor<T> visitor);
}
