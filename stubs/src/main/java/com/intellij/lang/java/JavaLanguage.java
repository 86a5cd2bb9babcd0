/*
 * Stand-in for the IntelliJ platform's com.intellij.lang.java.JavaLanguage (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.lang.java;

import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;

/** Java. */
public final class JavaLanguage extends Language {
  public static final JavaLanguage INSTANCE = new JavaLanguage();

  private JavaLanguage() {
    super("JAVA");
  }

  @Override
  public FileType getAssociatedFileType() {
    return JavaFileType.INSTANCE;
  }
}
