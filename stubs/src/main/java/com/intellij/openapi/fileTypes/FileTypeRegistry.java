/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileTypes.FileTypeRegistry (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.JavaFileType;

/** Tells the type of a file by its name. */
public class FileTypeRegistry {
  private static final FileTypeRegistry INSTANCE = new FileTypeRegistry();

  public static FileTypeRegistry getInstance() {
    return INSTANCE;
  }

  public FileType getFileTypeByFileName(String name) {
    if (name.endsWith(".java")) {
      return JavaFileType.INSTANCE;
    }
    return PlainTextFileType.INSTANCE;
  }
}
