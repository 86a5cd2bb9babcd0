/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.Disposable (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi;

/** Something that releases resources when disposed. */
public interface Disposable {
  void dispose();
}
