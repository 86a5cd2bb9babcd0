package com.zalviren.intellij.plugin.threading;

/**
 * Carries a value out of a lambda run on another thread or under a read action.
 */
public final class ResultHolder<T> {
  public T value;
}
