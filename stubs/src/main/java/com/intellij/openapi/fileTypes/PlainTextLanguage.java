/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileTypes.PlainTextLanguage (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

/** Plain text. */
public final class PlainTextLanguage extends Language {
  public static final PlainTextLanguage INSTANCE = new PlainTextLanguage();

  private PlainTextLanguage() {
    super("TEXT");
  }

  @Override
  public FileType getAssociatedFileType() {
    return PlainTextFileType.INSTANCE;
  }
}
