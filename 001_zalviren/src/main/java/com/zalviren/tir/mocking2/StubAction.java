package com.zalviren.tir.mocking2;

/**
 * Represents what a stub is supposed to do when invoked.
 */
public interface StubAction<T> {
  <U> U accept(StubActionVisitor<T, U> v);
}
