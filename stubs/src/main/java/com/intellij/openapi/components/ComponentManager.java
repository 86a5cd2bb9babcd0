/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.components.ComponentManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.components;

/** A container of services: the application or a project. */
public interface ComponentManager {
  <T> T getService(Class<T> serviceClass);

  boolean isDisposed();
}
