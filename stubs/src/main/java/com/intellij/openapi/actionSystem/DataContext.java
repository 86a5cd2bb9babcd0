/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.actionSystem.DataContext (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.actionSystem;

/** The data around an action: project, file, editor, selected elements. */
public interface DataContext {
  Object getData(String dataId);

  @SuppressWarnings("unchecked")
  default <T> T getData(DataKey<T> key) {
    return (T) getData(key.getName());
  }

  DataContext EMPTY_CONTEXT = dataId -> null;
}
