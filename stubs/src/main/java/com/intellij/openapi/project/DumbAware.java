/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.project.DumbAware (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.project;

/** Marks code that may run while indexes are being built. */
public interface DumbAware {
}
