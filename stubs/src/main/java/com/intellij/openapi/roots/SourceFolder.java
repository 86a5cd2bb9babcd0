/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.SourceFolder (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import org.jetbrains.jps.model.java.JavaSourceRootType;

/** A source or test source folder. */
public interface SourceFolder extends ContentFolder {
  boolean isTestSource();

  JavaSourceRootType getRootType();
}
