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
}
