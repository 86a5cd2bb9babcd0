/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.projectRoots.SdkTypeId (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.projectRoots;

/** A kind of SDK. */
public interface SdkTypeId {
  String getName();
}
