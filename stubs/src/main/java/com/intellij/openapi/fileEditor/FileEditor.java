/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileEditor.FileEditor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;

/** An editor of a file. */
public interface FileEditor {
  VirtualFile getFile();

  JComponent getComponent();

  /** The editor's name (its tab's title): the file's name unless the editor gives another. */
  default String getName() {
    return getFile().getName();
  }
}
