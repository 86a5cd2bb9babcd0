/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.editor.CaretModel (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.editor;

/** The caret of an editor. */
public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);
}
