/*
 * Stand-in for the IntelliJ platform's com.intellij.util.ui.StatusText (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.ui;

/** The text a field shows while it is empty. */
public class StatusText {
  private String text = "";

  public StatusText setText(String text) {
    this.text = text;
    return this;
  }

  public String getText() {
    return text;
  }
}
