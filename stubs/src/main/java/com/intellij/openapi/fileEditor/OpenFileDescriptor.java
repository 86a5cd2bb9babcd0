/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileEditor.OpenFileDescriptor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A place in a file to open. */
public class OpenFileDescriptor {
  private final Project project;
  private final VirtualFile file;
  private final int line;
  private final int column;

  public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
    this.project = project;
    this.file = file;
    this.line = line;
    this.column = column;
  }

  public OpenFileDescriptor(Project project, VirtualFile file) {
    this(project, file, 0, 0);
  }

  public VirtualFile getFile() {
    return file;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  /** Whether the file is there to open. */
  public boolean canNavigate() {
    return file != null && file.exists();
  }

  /** Opens the file at the place. */
  public void navigate(boolean requestFocus) {
    FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
  }
}
