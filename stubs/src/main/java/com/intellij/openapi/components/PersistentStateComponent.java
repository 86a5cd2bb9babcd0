/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.components.PersistentStateComponent (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.components;

/** A component whose state the host stores between runs (see {@link State}). */
public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  default void initializeComponent() {
  }

  default void noStateLoaded() {
  }
}
