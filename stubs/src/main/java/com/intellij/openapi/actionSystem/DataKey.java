/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.DataKey (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

/** A typed key for data an action event carries. */
public final class DataKey<T> {
  private final String name;

  private DataKey(String name) {
    this.name = name;
  }

  public static <T> DataKey<T> create(String name) {
    return new DataKey<>(name);
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public T getData(DataContext context) {
    return (T) context.getData(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
