/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.projectRoots.Sdk (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.projectRoots;

/** A JDK: its type, version and home. */
public interface Sdk {
  SdkTypeId getSdkType();

  String getVersionString();

  String getHomePath();

  String getName();
}
