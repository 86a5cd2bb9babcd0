/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.editor.impl.DocumentImpl (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

/** A document held in memory. */
public class DocumentImpl implements Document {
  private final StringBuilder text;

  public DocumentImpl(CharSequence text) {
    this.text = new StringBuilder(text);
  }

  @Override
  public synchronized String getText() {
    return text.toString();
  }

  @Override
  public synchronized String getText(TextRange range) {
    return text.substring(range.getStartOffset(), range.getEndOffset());
  }

  @Override
  public synchronized int getTextLength() {
    return text.length();
  }

  @Override
  public synchronized CharSequence getCharsSequence() {
    return text.toString();
  }

  @Override
  public synchronized int getLineCount() {
    if (text.length() == 0) {
      return 0;
    }
    int n = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        n++;
      }
    }
    return n;
  }

  @Override
  public synchronized int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  @Override
  public synchronized int getLineStartOffset(int line) {
    int offset = 0;
    for (int l = 0; l < line; l++) {
      int nl = text.indexOf("\n", offset);
      if (nl < 0) {
        return text.length();
      }
      offset = nl + 1;
    }
    return offset;
  }

  @Override
  public synchronized int getLineEndOffset(int line) {
    int nl = text.indexOf("\n", getLineStartOffset(line));
    return nl < 0 ? text.length() : nl;
  }

  @Override
  public synchronized void replaceString(int startOffset, int endOffset, CharSequence s) {
    text.replace(startOffset, endOffset, s.toString());
  }

  @Override
  public synchronized void insertString(int offset, CharSequence s) {
    text.insert(offset, s);
  }

  @Override
  public synchronized void deleteString(int startOffset, int endOffset) {
    text.delete(startOffset, endOffset);
  }

  @Override
  public synchronized void setText(CharSequence s) {
    text.setLength(0);
    text.append(s);
  }
}
