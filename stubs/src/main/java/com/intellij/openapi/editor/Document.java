/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.editor.Document (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.editor;

/** The text of a file being edited. */
public interface Document {
  String getText();

  String getText(com.intellij.openapi.util.TextRange range);

  int getTextLength();

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void replaceString(int startOffset, int endOffset, CharSequence text);

  void insertString(int offset, CharSequence text);

  void deleteString(int startOffset, int endOffset);

  void setText(CharSequence text);

  CharSequence getCharsSequence();

  /** The length of the line break that ends the line (0 for the last line). */
  default int getLineSeparatorLength(int line) {
    if (line + 1 >= getLineCount()) {
      return 0;
    }
    return getLineStartOffset(line + 1) - getLineEndOffset(line);
  }
}
