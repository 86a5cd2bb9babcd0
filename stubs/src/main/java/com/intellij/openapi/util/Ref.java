/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.Ref (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util;

/** A mutable holder. */
public class Ref<T> {
  private T value;

  public Ref() {
  }

  public Ref(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }

  /** Whether nothing is held. */
  public boolean isNull() {
    return value == null;
  }
}
