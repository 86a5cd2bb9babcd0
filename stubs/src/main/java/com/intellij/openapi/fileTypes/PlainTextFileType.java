/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileTypes.PlainTextFileType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileTypes;

/** Plain text. */
public final class PlainTextFileType implements FileType {
  public static final PlainTextFileType INSTANCE = new PlainTextFileType();

  @Override
  public String getName() {
    return "PLAIN_TEXT";
  }

  @Override
  public String getDefaultExtension() {
    return "txt";
  }
}
