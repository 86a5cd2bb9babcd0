/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.TextAccessor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

/** A component holding a text. */
public interface TextAccessor {
  String getText();

  void setText(String text);
}
