/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.ui.ValidationInfo (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.ui;

import javax.swing.JComponent;

/** Why a dialog's input is refused, and where. */
public class ValidationInfo {
  public final String message;
  public final JComponent component;

  public ValidationInfo(String message, JComponent component) {
    this.message = message;
    this.component = component;
  }

  public ValidationInfo(String message) {
    this(message, null);
  }
}
