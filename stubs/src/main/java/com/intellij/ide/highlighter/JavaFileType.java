/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.highlighter.JavaFileType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;

/** Java source files. */
public final class JavaFileType implements FileType {
  public static final JavaFileType INSTANCE = new JavaFileType();

  @Override
  public String getName() {
    return "JAVA";
  }

  @Override
  public String getDefaultExtension() {
    return "java";
  }
}
