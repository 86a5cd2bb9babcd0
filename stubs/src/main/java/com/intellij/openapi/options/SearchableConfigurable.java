/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.options.SearchableConfigurable (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.options;

/** A settings page the host can find by id. */
public interface SearchableConfigurable extends Configurable {
  String getId();
}
