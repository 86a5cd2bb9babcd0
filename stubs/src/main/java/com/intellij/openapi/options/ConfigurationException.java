/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.options.ConfigurationException (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.options;

/** Thrown by a settings page that refuses its input. */
public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
