/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.options.UnnamedConfigurable (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** A settings page: the host creates its component, resets it, and applies it on OK. */
public interface UnnamedConfigurable {
  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {
  }

  default void disposeUIResources() {
  }
}
