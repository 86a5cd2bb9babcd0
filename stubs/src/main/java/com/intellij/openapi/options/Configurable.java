/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.options.Configurable (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.options;

/** A named settings page. */
public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();
}
