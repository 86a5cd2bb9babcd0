/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.daemon;

/** A gutter marker provider with a name. */
public abstract class LineMarkerProviderDescriptor implements LineMarkerProvider {
  public abstract String getName();
}
