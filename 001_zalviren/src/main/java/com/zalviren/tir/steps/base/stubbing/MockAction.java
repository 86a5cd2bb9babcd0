package com.zalviren.tir.steps.base.stubbing;

/** What a stubbed method does when it is called: return, throw, answer or do nothing. */
public interface MockAction {
  <T> T accept(MockActionVisitor<T> visitor);
}
