/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.editor.Editor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import javax.swing.JComponent;

/** An editor showing a document, with a caret. */
public interface Editor {
  Document getDocument();

  CaretModel getCaretModel();

  Project getProject();

  JComponent getComponent();

  JComponent getContentComponent();
}
