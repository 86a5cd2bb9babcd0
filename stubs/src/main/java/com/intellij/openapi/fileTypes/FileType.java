/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileTypes.FileType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileTypes;

/** A kind of file, known by its extension. */
public interface FileType {
  String getName();

  String getDefaultExtension();
}
